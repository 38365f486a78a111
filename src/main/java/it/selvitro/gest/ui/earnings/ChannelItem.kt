package it.selvitro.gest.ui.earnings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import it.selvitro.gest.data.model.ChannelEarningsDTO
import it.selvitro.gest.data.model.EarningsDTO
import it.selvitro.gest.ui.bookings.ConsuntivoPreset
import it.selvitro.gest.ui.components.channelLabel

internal class ChannelItem(
    private val ch: ChannelEarningsDTO,
    private val d: EarningsDTO,
    private val onDrill: (ConsuntivoPreset) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        ChannelRow(ch, d.total) {
            // This matches the property preset the other way round: propertyId is null and channel
            // holds the raw value. The title comes from channelLabel, and the figures come from
            // this channel only.
            onDrill(
                ConsuntivoPreset(
                    year = d.year,
                    propertyId = null,
                    channel = ch.channel.raw,
                    title = channelLabel(ch.channel),
                    total = ch.total,
                    bookings = ch.bookings,
                    nights = ch.nights,
                ),
            )
        }
    }
}
