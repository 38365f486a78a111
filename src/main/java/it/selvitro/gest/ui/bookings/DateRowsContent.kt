package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.LocalDate

private class DateRowsContent(
    private val arrival: MutableState<LocalDate>,
    private val departure: MutableState<LocalDate>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Each callback is remembered once and writes only its own state. Departure is not checked
        // against arrival here.
        val onArrival = remember { { d: LocalDate -> arrival.value = d } }
        DateRow("Arrivo", arrival.value, true, onArrival)
        Divider()
        val onDeparture = remember { { d: LocalDate -> departure.value = d } }
        DateRow("Partenza", departure.value, true, onDeparture)
    }
}
