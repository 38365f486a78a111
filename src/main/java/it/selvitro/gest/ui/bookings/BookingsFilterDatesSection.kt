package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class BookingsFilterDatesSection(
    private val useFrom: MutableState<Boolean>,
    private val fromDate: MutableState<LocalDate>,
    private val useTo: MutableState<Boolean>,
    private val toDate: MutableState<LocalDate>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        ToggleRow("Dal", useFrom.value, onToggle = { useFrom.value = it })
        // The date row shows only while its toggle is on; switching it off hides the row but
        // leaves fromDate holding its last value.
        if (useFrom.value) {
            DateRow("Data di inizio", fromDate.value, false, onChange = { fromDate.value = it })
        }
        Divider()
        ToggleRow("Al", useTo.value, onToggle = { useTo.value = it })
        if (useTo.value) {
            DateRow("Data di fine", toDate.value, false, onChange = { toDate.value = it })
        }
    }
}
