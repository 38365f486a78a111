/*
 * Builds the property picker for the bookings filter from the properties loaded in vm, with null
 * meaning all properties.
 */
package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.filterStructureFields(
    vm: BookingsViewModel,
    propertyId: String?,
    onPropertyId: (String?) -> Unit,
) {
    // If no loaded property has this id, or the id is null, the label falls back to the "all"
    // text.
    val selName = vm.properties.firstOrNull { it.id == propertyId }?.title ?: "Tutte le strutture"
    // A null key stands for "no property filter".
    val opts = listOf<Pair<String?, String>>(null to "Tutte le strutture") +
        vm.properties.map { it.id to it.title }
    PickerRow(
        selName,
        opts,
    ) { onPropertyId(it) }
}
