/*
 * Renders the date row of the cleaning form: the date shown comes from the caller's dateState,
 * each pick writes back into it, and choices are bounded by today and CLEANING_WINDOW_DAYS.
 */
package it.selvitro.gest.ui.cleaning

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import it.selvitro.gest.ui.components.GestFormDateRow
import java.time.LocalDate

@Composable
internal fun ColumnScope.CleaningSheetDateRow(
    today: LocalDate,
    dateState: MutableState<LocalDate>,
) {
      // The delegated read makes this row recompose whenever dateState changes.
      val date by dateState
      // Selectable dates: from today up to 30 days ahead
      GestFormDateRow(
        label = "Data",
        date = date,
        dateRange = today..today.plusDays(CLEANING_WINDOW_DAYS),
        testTag = "cleaning-create-date",
        onDateSelected = { d -> dateState.value = d },
      )
}
