package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BookingsFilterPropertySection(
    private val vm: BookingsViewModel,
    private val propertyId: MutableState<String?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // An id that matches no property, null included, shows the "Tutte le strutture" label.
        val selName = vm.properties.firstOrNull { it.id == propertyId.value }?.title ?: "Tutte le strutture"
        // A null key stands for "no property filter".
        val opts = listOf<Pair<String?, String>>(null to "Tutte le strutture") +
            vm.properties.map { it.id to it.title }
        PickerRow(
            selName,
            opts,
        ) { propertyId.value = it }
    }
}
