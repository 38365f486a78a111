/*
 * Builds the date-range part of the bookings filter, with one toggle for each bound. A date row is
 * shown only while its toggle is on. The caller keeps holding both dates, so turning a bound off
 * hides its date without clearing it.
 */
package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import java.time.LocalDate

@Composable
internal fun ColumnScope.filterPeriodFields(
    useFrom: Boolean,
    onUseFrom: (Boolean) -> Unit,
    fromDate: LocalDate,
    onFromDate: (LocalDate) -> Unit,
    useTo: Boolean,
    onUseTo: (Boolean) -> Unit,
    toDate: LocalDate,
    onToDate: (LocalDate) -> Unit,
) {
    ToggleRow("Dal", useFrom, onCheckedChange = onUseFrom)
    if (useFrom) {
        DateRow("Data di inizio", fromDate, false, onPick = onFromDate)
    }
    // The divider keeps the start bound visually apart from the end bound.
    Divider()
    ToggleRow("Al", useTo, onCheckedChange = onUseTo)
    if (useTo) {
        DateRow("Data di fine", toDate, false, onPick = onToDate)
    }
}
