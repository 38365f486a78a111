/*
 * Builds the channel picker for the bookings filter; picking an option sends its channel key to
 * onChannel, or null for all channels.
 */
package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import it.selvitro.gest.data.model.ChannelKey
import it.selvitro.gest.ui.components.channelLabel

@Composable
internal fun ColumnScope.filterChannelFields(
    channel: String?,
    onChannel: (String?) -> Unit,
) {
    // A null channel shows the same text as the null option, so the "all" choice looks selected.
    val selName = channel?.let { channelLabel(ChannelKey.from(it)) } ?: "Tutti i canali"
    // A null key stands for "no channel filter".
    val opts = listOf<Pair<String?, String>>(null to "Tutti i canali") +
        channelValues.map { it to channelLabel(ChannelKey.from(it)) }
    PickerRow(
        selName,
        opts,
    ) { onChannel(it) }
}
