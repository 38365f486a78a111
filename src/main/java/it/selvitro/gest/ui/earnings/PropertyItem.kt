package it.selvitro.gest.ui.earnings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import it.selvitro.gest.data.model.EarningsDTO
import it.selvitro.gest.data.model.PropertyEarningsDTO
import it.selvitro.gest.ui.bookings.ConsuntivoPreset

internal class PropertyItem(
    private val p: PropertyEarningsDTO,
    private val d: EarningsDTO,
    private val onDrill: (ConsuntivoPreset) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // d.total is the whole year's total, passed alongside this property's own figures.
        PropertyRow(p, d.total) {
            // In the preset, propertyId is set and channel is null. Title, total, bookings and
            // nights come from this property, not from the year totals.
            onDrill(
                ConsuntivoPreset(
                    year = d.year,
                    propertyId = p.propertyId,
                    channel = null,
                    title = p.propertyTitle,
                    total = p.total,
                    bookings = p.bookings,
                    nights = p.nights,
                ),
            )
        }
    }
}
