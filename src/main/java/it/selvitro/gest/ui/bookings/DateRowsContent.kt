package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import java.time.LocalDate

@Composable
internal fun ColumnScope.createPeriodFields(
    arrival: LocalDate,
    onArrival: (LocalDate) -> Unit,
    departure: LocalDate,
    onDeparture: (LocalDate) -> Unit,
) {
    // Each callback writes only its own state. Departure is not checked against arrival here.
    DateRow("Arrivo", arrival, true, onArrival)
    Divider()
    DateRow("Partenza", departure, true, onDeparture)
}
