/*
 * Renders one property card in the channels list with side and top padding, turning the card's
 * per-channel actions into writes on two caller-owned states. A direct action stores a
 * DirectTarget and a connect action stores a ConnectPreset, so whatever reads those states sees
 * the chosen target.
 */
package it.selvitro.gest.ui.channels

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.gest.data.model.ChannelDTO
import it.selvitro.gest.data.model.PropertyDTO
import it.selvitro.gest.ui.theme.GestSpacing

/** Card di una struttura con i suoi canali. */
@Composable
internal fun LazyItemScope.ChannelsPropertyCardItem(
    group: ChannelGroup,
    propsById: Map<String, PropertyDTO>,
    vm: ChannelsViewModel,
    onConnected: () -> Unit,
    direct: MutableState<DirectTarget?>,
    connectPreset: MutableState<ConnectPreset?>,
) {
        Box(
            modifier = Modifier
                .padding(
                    start = GestSpacing.xl,
                    top = GestSpacing.xl,
                    end = GestSpacing.xl,
                    bottom = 0.dp,
                ),
        ) {
            // May be null when propsById has no entry for the group's property id; it is passed to
            // PropertyCard unchanged.
            val dto = propsById[group.propertyId]
            // Remembered with group as key, so the lambda is rebuilt only when the group changes;
            // the last DirectTarget field is always null from here.
            val onDirect: (ChannelDTO) -> Unit = remember(group) {
                { ch ->
                    direct.value = DirectTarget(group.propertyId, group.propertyTitle, ch.platform, null)
                }
            }
            // Copies the channel's platform and both URLs into the preset along with the group's
            // property id.
            val onConnect: (ChannelDTO) -> Unit = remember(group) {
                { ch ->
                    connectPreset.value =
                        ConnectPreset(group.propertyId, ch.platform, ch.icalImportUrl, ch.externalListingUrl)
                }
            }
            PropertyCard(group, dto, vm, onDirect, onConnect, onConnected)
        }
}
