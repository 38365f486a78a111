package it.selvitro.gest.ui.listings.importer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

// Draws a single import field: a card with its label, status,
// imported and current values, note, and the choice pills.
@Composable
private fun FieldRow(
    field: ImportField,
    choice: FieldChoice,
    onChoice: (FieldChoice) -> Unit,
) {
    val colors = GestTheme.colors
    // Same and Unsupported fields have nothing to decide, so their imported value is drawn dimmed.
    val muted = field.status == FieldStatus.Same || field.status == FieldStatus.Unsupported
    // La descrizione mostra un riassunto, con il bottone «Mostra tutto» per
    // leggere (o confrontare) il testo per intero.
    var expanded by rememberSaveable(field.key) { mutableStateOf(false) }
    val isDescription = field.key == "description"
    // Tests find rows and pills by these key-based tags, so renaming a key changes the tags.
    Card(modifier = Modifier.testTag("import-field-${field.key}")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = field.label,
                style = GestType.footnote,
                color = colors.textSecondary,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = field.status.statusLabel(),
                style = GestType.caption,
                color = field.status.statusColor(),
            )
        }
        // Collapsed, the description shows 4 lines of the imported value and 2 of the current one;
        // one toggle expands both.
        Text(
            text = field.importedShown,
            style = GestType.body,
            color = if (muted) colors.textTertiary else colors.textPrimary,
            maxLines = if (isDescription && !expanded) 4 else Int.MAX_VALUE,
            overflow = TextOverflow.Ellipsis,
        )
        // The toggle appears only past 180 characters.
        if (isDescription && field.importedShown.length > 180) {
            Text(
                text = if (expanded) "Mostra meno" else "Mostra tutto",
                style = GestType.footnoteMedium,
                color = colors.ink,
                modifier = Modifier.clickable { expanded = !expanded },
            )
        }
        // The current value is shown only when it differs; for New there is none to compare.
        if (field.status == FieldStatus.Different) {
            Text(
                text = "Ora: ${field.currentShown}",
                style = GestType.footnote,
                color = colors.textSecondary,
                maxLines = if (isDescription && !expanded) 2 else Int.MAX_VALUE,
                overflow = TextOverflow.Ellipsis,
            )
        }
        field.note?.let { note ->
            Text(
                text = note,
                style = GestType.caption,
                color = if (field.status == FieldStatus.Unsupported) colors.textSecondary else GestColor.statusPending,
            )
        }
        when (field.status) {
            FieldStatus.New -> Row(
                horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                Pill(
                    label = if (field.merge) "Aggiungi" else "Prendi",
                    selected = choice == FieldChoice.Take,
                    onClick = { onChoice(FieldChoice.Take) },
                    testTag = "import-take-${field.key}",
                )
                // Selected for any choice other than Take, so exactly one of the two pills is
                // always highlighted.
                Pill(
                    label = if (field.merge) "Non aggiungere" else "Lascia vuoto",
                    selected = choice != FieldChoice.Take,
                    onClick = { onChoice(FieldChoice.Keep) },
                    testTag = "import-skip-${field.key}",
                )
            }
            FieldStatus.Different -> Row(
                horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Same rule as for New: anything but Take counts as keeping the current value.
                Pill(
                    label = "Tieni",
                    selected = choice != FieldChoice.Take,
                    onClick = { onChoice(FieldChoice.Keep) },
                    testTag = "import-keep-${field.key}",
                )
                Pill(
                    label = "Sostituisci",
                    selected = choice == FieldChoice.Take,
                    onClick = { onChoice(FieldChoice.Take) },
                    testTag = "import-replace-${field.key}",
                )
            }
            // No pills here, so the choice for these fields cannot be changed from this row.
            FieldStatus.Same, FieldStatus.Unsupported -> Unit
        }
    }
}
