package it.selvitro.gest.ui.accounting

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.components.GestFormField
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

// Labelled decimal input: label on the left, right-aligned field, unit caption on the right.
@Composable
internal fun NumberRow(
    label: String,
    value: String,
    suffix: String,
    onChange: (String) -> Unit,
) {
    val c = GestTheme.colors
    Row(modifier = Modifier.padding(start = GestSpacing.lg, end = GestSpacing.lg), verticalAlignment = Alignment.CenterVertically) {
        // The weight gives the label all leftover width, so the field and suffix keep the same
        // position in every row, whatever the label length.
        Text(label, color = c.textPrimary, style = GestType.body, modifier = Modifier.weight(1f))
        // The fixed width lines up the fields of stacked rows in one column.
        Box(modifier = Modifier.width(110.dp)) {
            // The id string embeds the label, so two rows with the same label produce the same
            // string. Decimal only selects the keyboard; onChange still receives unvalidated text.
            GestFormField(value, onChange, "—", "accounting-field-$label", KeyboardOptions(keyboardType = KeyboardType.Decimal),
                textAlign = TextAlign.End)
        }
        Text(suffix, color = c.textSecondary, style = GestType.caption)
    }
}
