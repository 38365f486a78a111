package it.selvitro.gest.ui.listings.importer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.ui.components.GestFullScreenDialog
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import java.util.UUID

/**
 * Full-screen dialog that imports a listing from Airbnb / Booking, either as a new house
 * or as an update to an existing one. Owns the [ListingImportViewModel] and shows the
 * content for each import phase.
 */
@Composable
fun ListingImportSheet(
    /** The listing to update, if any. */
    listingId: String?,
    onDismiss: () -> Unit,
    /** Called with the import result from the done screen. */
    onApplied: (ImportResult) -> Unit,
) {
    // One ViewModel per open sheet: the saveable random key keeps a reopened sheet from
    // reusing an earlier import's state.
    val request = rememberSaveable { UUID.randomUUID().toString() }
    // The initializer runs only when no ViewModel exists under this key. A later change to
    // listingId is not picked up by this sheet's model.
    val importModel: ListingImportViewModel = viewModel(
        key = "listing-import-$request",
        initializer = {
            ListingImportViewModel(
                transport = ApiImportTransport(GestAppGraph.api),
                listingId = listingId,
            )
        },
    )

    // Starts the import once, when the sheet first composes.
    LaunchedEffect(Unit) { importModel.start() }

    val c = GestTheme.colors
    // Closing is blocked while applying; during a device read it cancels the read instead.
    val busy = importModel.phase == ImportPhase.Applying
    // Keyed on busy so the lambda is rebuilt when applying starts or ends. The device-read check
    // reads phase at call time, so it needs no key.
    val close = remember(busy, importModel, onDismiss) {
        { if (!busy) { if (importModel.phase is ImportPhase.DeviceRead) importModel.cancelDeviceRead() else onDismiss() } }
    }

    GestFullScreenDialog(onDismiss = close) {
        // System back goes through the same close, so it is also ignored while applying and
        // cancels a device read.
        BackHandler(onBack = close)
        Column(
            Modifier
                .fillMaxSize()
                .background(c.background)
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding(),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label tracks what close will do: "Annulla" cancels a device read, "Chiudi"
                // dismisses. It is greyed and not clickable while applying.
                Text(
                    if (importModel.phase is ImportPhase.DeviceRead) "Annulla" else "Chiudi",
                    color = if (busy) c.textTertiary else c.ink,
                    style = GestType.body,
                    modifier = Modifier
                        .clickable(enabled = !busy, onClick = close)
                        .testTag("import-close"),
                )
                Text(
                    if (importModel.isNew) IMPORT_HOUSE_TITLE else UPDATE_FROM_OTA_TITLE,
                    color = c.textPrimary,
                    style = GestType.headline,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Invisible counterbalance for the Close button so the title centers.
                Text("Chiudi", color = Color.Transparent, style = GestType.body)
            }

            // weight(1f) gives the content all leftover height, which keeps the apply bar pinned
            // at the bottom.
            Box(
                Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                when (val p = importModel.phase) {
                    is ImportPhase.AskLink -> AskLink(importModel, p.hint)
                    ImportPhase.Loading -> Working("Leggo l'annuncio…", "Può volerci fino a un minuto.")
                    is ImportPhase.DeviceRead -> DeviceReader(
                        readUrl = p.readUrl,
                        extractor = p.extractor,
                        onRead = importModel::onDeviceRead,
                    )
                    // Applying keeps the preview visible under the apply bar. If preview is null,
                    // the box stays empty.
                    ImportPhase.Preview, ImportPhase.Applying -> importModel.preview?.let { PreviewList(importModel, it) }
                    is ImportPhase.Done -> Done(p.result) { onApplied(p.result) }
                }
            }

            // Apply bar sits below the content box, only while previewing or applying.
            if (importModel.phase == ImportPhase.Preview || importModel.phase == ImportPhase.Applying) {
                // The apply bar follows the box in the column, so it does not scroll away with the
                // preview.
                ApplyBar(importModel)
            }
        }
    }

    // Shown outside the full-screen dialog whenever duplicateCinMessage is non-null. Confirming
    // retries apply with the duplicate check overridden.
    importModel.duplicateCinMessage?.let { message ->
        AlertDialog(
            onDismissRequest = importModel::dismissDuplicateCin,
            confirmButton = {
                TextButton(
                    onClick = { importModel.apply(confirmDuplicateCin = true) },
                    modifier = Modifier.testTag("import-duplicate-confirm"),
                ) {
                    Text("Importa comunque", color = c.berry, fontWeight = FontWeight.SemiBold)
                }
            },
            dismissButton = {
                TextButton(onClick = importModel::dismissDuplicateCin) { Text("Annulla", color = c.ink) }
            },
            title = { Text("Casa già presente") },
            text = { Text("$message Se è davvero un'altra casa puoi crearla lo stesso.") },
        )
    }
}

const val IMPORT_HOUSE_TITLE = "Importa una casa"
const val UPDATE_FROM_OTA_TITLE = "Aggiorna da Airbnb / Booking"
