package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import it.selvitro.gest.data.model.BookingRowDTO

private class FooterItem(
    private val vm: BookingsViewModel,
    private val rows: List<BookingRowDTO>,
    private val preset: ConsuntivoPreset?
) : @Composable (LazyItemScope.() -> Unit) {

    @Composable
    override operator fun invoke(scope: LazyItemScope) {
        // total is vm.total, or preset.bookings when a preset is set; e.g. 20 rows loaded of 45.
        Footer(vm = vm, loaded = rows.size, total = if (preset == null) vm.total else preset.bookings)
    }
}
