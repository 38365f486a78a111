/*
 * Renders the property choice as a picker over the view model's loaded properties. When none are
 * loaded, it shows a hint to reopen the bookings section instead.
 */
package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import it.selvitro.gest.ui.theme.GestColors
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestType

// ── PickerRow content builder for the property picker

@Composable
internal fun ColumnScope.createStructureFields(
    vm: BookingsViewModel,
    c: GestColors,
    propertyId: String?,
    onSelect: (String) -> Unit,
) {
    if (vm.properties.isNotEmpty()) {
        // An unset or unknown propertyId shows an empty title instead of failing.
        val selectedTitle = vm.properties.find { it.id == propertyId }?.title ?: ""
        // The options pair each property id with its title, in the view model's order.
        val options = vm.properties.map { it.id to it.title }
        PickerRow(selectedTitle, options, onSelect)
    } else {
        Text(
            "Nessuna struttura disponibile. Riapri la sezione Prenotazioni per ricaricare l'elenco.",
            style = GestType.footnote,
            color = c.textSecondary,
            modifier = Modifier.padding(GestSpacing.lg),
        )
    }
}
