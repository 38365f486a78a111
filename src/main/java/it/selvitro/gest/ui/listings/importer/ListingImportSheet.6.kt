package it.selvitro.gest.ui.listings.importer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.components.GestNoticeRow
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

@Composable
private fun ApplyBar(model: ListingImportViewModel) {
    val c = GestTheme.colors
    // The bar draws nothing until both a preview and a plan exist.
    val preview = model.preview ?: return
    val plan = model.plan ?: return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.surfaceRaised)
            .padding(horizontal = GestSpacing.xl, vertical = GestSpacing.md),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
    ) {
        val summary = when {
            // The missing-name check runs before the empty-plan check, so when both hold, the name
            // prompt is what the user sees.
            ListingImport.missingTitle(preview, plan) ->
                "Per creare la casa serve il nome: scegli «Prendi» su Nome."
            plan.isEmpty -> "Niente da applicare: scegli almeno un campo o una foto."
            else -> {
                // listOfNotNull drops any empty part. For example, 2 values and no photos give "2
                // campi da applicare", while 1 value and 3 photos for a new listing give "1 campo
                // e 3 foto per la casa nuova".
                val parts = listOfNotNull(
                    plan.values.takeIf { it.isNotEmpty() }?.let {
                        if (it.size == 1) "1 campo" else "${it.size} campi"
                    },
                    plan.photos.takeIf { it.isNotEmpty() }?.let {
                        // "foto" has the same form in singular and plural, so only the count
                        // changes.
                        if (it.size == 1) "1 foto" else "${it.size} foto"
                    },
                )
                parts.joinToString(" e ") +
                    if (model.isNew) " per la casa nuova" else " da applicare"
            }
        }
        Text(
            summary,
            color = c.textSecondary,
            style = GestType.footnote,
            modifier = Modifier.testTag("import-summary"),
        )

        PrimaryButton(
            label = when {
                // Applying is checked first, so the progress label replaces "Crea la casa" too.
                model.phase == ImportPhase.Applying -> "Applico…"
                model.isNew -> "Crea la casa"
                else -> "Applica"
            },
            enabled = model.canApply,
            busy = model.phase == ImportPhase.Applying,
            testTag = "import-apply",
        ) { model.apply() }
    }
}

@Composable
private fun Done(result: ImportResult, onFinish: () -> Unit) {
    val c = GestTheme.colors
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(GestSpacing.xxl)
            .testTag("import-done"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(GestSpacing.lg, Alignment.CenterVertically),
    ) {
        Icon(
            Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = GestColor.statusConfirmed,
        )
        Text(
            ListingImport.resultText(result),
            color = c.textPrimary,
            style = GestType.title3,
            textAlign = TextAlign.Center,
        )
        // A warning takes the place of the failed-photo count, so only one of the two notes ever
        // shows.
        if (result.photosFailed > 0 && result.warning == null) {
            Text(
                if (result.photosFailed == 1) "1 foto non è arrivata."
                else "${result.photosFailed} foto non sono arrivate.",
                color = c.textSecondary,
                style = GestType.footnote,
            )
        }
        result.warning?.let {
            GestNoticeRow(Icons.Outlined.WarningAmber, it, GestColor.statusPending)
        }
        // This caps the button width on wide screens.
        Box(modifier = Modifier.widthIn(max = 460.dp)) {
            PrimaryButton(
                label = if (result.created) "Apri la casa" else "Fine",
                enabled = true,
                busy = false,
                testTag = "import-done-button",
                onClick = onFinish,
            )
        }
    }
}

// ── Pieces ────────────────────────────────────────────────────────────────

private fun statusLabel(s: FieldStatus): String = when (s) {
    FieldStatus.New -> "Nuovo"
    FieldStatus.Different -> "Diverso"
    FieldStatus.Same -> "Uguale"
    FieldStatus.Unsupported -> "Non si salva"
}

/**
 * This is composable because it reads GestTheme.colors; statusLabel needs no theme.
 */
@Composable
private fun statusColor(s: FieldStatus): Color = when (s) {
    FieldStatus.New -> GestColor.statusConfirmed
    FieldStatus.Different -> GestColor.statusPending
    // Same and Unsupported share the muted colour and differ only by label.
    FieldStatus.Same -> GestTheme.colors.textTertiary
    FieldStatus.Unsupported -> GestTheme.colors.textTertiary
}
