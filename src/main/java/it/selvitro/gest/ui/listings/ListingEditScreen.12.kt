package it.selvitro.gest.ui.listings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

@Composable
private fun ToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    val colors = GestTheme.colors
    // The 44dp minimum keeps the touch target tall even when the label is a single short line.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets a long label wrap to two lines without pushing the Switch out of the
        // row.
        Text(
            label, color = colors.textPrimary, style = GestType.body,
            modifier = Modifier.weight(1f), maxLines = 2,
        )
        Switch(
            checked = checked, onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(checkedTrackColor = colors.signature),
        )
    }
}

/**
 * Selettore a tendina: una riga cliccabile con l'etichetta dell'opzione corrente
 * apre un DropdownMenu con le opzioni; la selezione è segnata col ✓.
 */
@Composable
private fun OptionMenu(
    options: List<Pair<String, String>>,
    selected: String?,
    label: String,
    onSelect: (String) -> Unit,
) {
    val colors = GestTheme.colors
    // remember keeps the open state across recompositions only, so the menu starts closed again
    // after the activity is recreated.
    var open by remember { mutableStateOf(false) }
    // The Box anchors the DropdownMenu to the clickable row, so it opens beneath it.
    Box {
        Row(
            modifier = Modifier
                .clickable(onClick = { open = true })
                // a11y: nome e valore corrente
                .semantics { contentDescription = "$label: ${optionLabel(options, selected)}" }
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = optionLabel(options, selected),
                color = colors.ink, style = GestType.bodySemibold,
            )
            Icon(
                imageVector = Icons.Outlined.KeyboardArrowDown,
                contentDescription = null, tint = colors.ink,
                modifier = Modifier.size(18.dp),
            )
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each pair is (value, shown text); onSelect receives the value, never the text.
            // Picking an item also closes the menu, while dismissing it closes the menu without
            // calling onSelect.
            options.forEach { (o, text) ->
                DropdownMenuItem(
                    text = { Text(text) },
                    onClick = { onSelect(o); open = false },
                    trailingIcon = {
                        // ✓ di selezione in signature
                        if (o == selected) {
                            // Options are non-null, so a null selected marks no item.
                            Icon(Icons.Outlined.Check, contentDescription = null, tint = colors.signature)
                        }
                    },
                )
            }
        }
    }
}
