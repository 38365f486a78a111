/*
 * Shows the footer with the number of loaded rows and a total. The total comes from the preset's
 * bookings when a preset exists, otherwise from the view model.
 */
package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import it.selvitro.gest.data.model.BookingRowDTO

@Composable
private fun LazyItemScope.FooterItem(vm: BookingsViewModel, rows: List<BookingRowDTO>, preset: ConsuntivoPreset?) {
        Footer(model = vm, shown = rows.size, total = if (preset == null) vm.total else preset.bookings)
}
