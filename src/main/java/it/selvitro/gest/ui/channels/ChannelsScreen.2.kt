package it.selvitro.gest.ui.channels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PortableWifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.gest.data.model.ChannelDTO
import it.selvitro.gest.data.model.PropertyDTO
import it.selvitro.gest.ui.channels.direct.NativeChannelConnect
import it.selvitro.gest.ui.channels.direct.NativeOTA
import it.selvitro.gest.ui.components.GestAsyncPhoto
import it.selvitro.gest.ui.components.GestDivider
import it.selvitro.gest.ui.components.GestFitText
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestDepth

// Card for one property: cover, title, city, direct connection and its channel rows.
@Composable
private fun PropertyCard(
    group: ChannelGroup,
    dto: PropertyDTO?,
    model: ChannelsViewModel,
    onChannelClick: (ChannelDTO) -> Unit,
    onChannelEdit: (ChannelDTO) -> Unit,
    onConnected: () -> Unit,
) {
    val colors = GestTheme.colors
    val shape = RoundedCornerShape(GestRadius.xl)
    // The order matters: gestDepth comes before clip so it is not cut by the rounded shape, and
    // clip comes before background so the fill follows the corners. The border reuses the same
    // shape so its outline matches the clipped edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .gestDepth(GestRadius.xl)
            .clip(shape)
            .background(colors.surfaceRaised)
            .border(GestBorder.hairline, colors.border, shape)
            .testTag("channel-card-" + group.propertyId),
    ) {
        Row(
            modifier = Modifier.padding(GestSpacing.xl),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.xl),
        ) {
            GestAsyncPhoto(
                url = dto?.coverImageUrl,
                modifier = Modifier
                    .size(76.dp, 58.dp)
                    .clip(RoundedCornerShape(GestRadius.badge))
                    .border(GestBorder.hairline, colors.border, RoundedCornerShape(GestRadius.badge)),
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(GestSpacing.xs),
                modifier = Modifier.weight(1f),
            ) {
                GestFitText(group.propertyTitle, GestType.listingCardTitle, colors.ink, minScale = 0.7f)
                // A null dto, a null city or an empty city all skip the line rather than leave a
                // blank row. Kotlin's uppercase() is locale-invariant.
                dto?.city?.takeIf { it.isNotEmpty() }?.let {
                    Text(
                        it.uppercase(),
                        style = GestType.micro.copy(letterSpacing = 1.5.sp),
                        color = colors.signatureText,
                        maxLines = 1,
                    )
                }
            }
        }
        GestDivider()
        Column(
            modifier = Modifier.padding(GestSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.md),
        ) {
            Text(
                "Collegamento diretto",
                style = GestType.footnoteMedium,
                color = colors.textSecondary,
            )
            NativeChannelConnect(
                propertyId = group.propertyId,
                status = model.nativeStatus(group.propertyId),
                nativeClient = model.nativeClient,
                onOtaChanged = remember(model) { { _: NativeOTA -> model.refresh() } },
                onConnected = onConnected,
            )
        }
        GestDivider()
        // With no channels, a single placeholder row replaces the list.
        if (group.channels.isEmpty()) {
            Row(
                modifier = Modifier.padding(horizontal = GestSpacing.xl, vertical = GestSpacing.lg),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(GestSpacing.lg),
            ) {
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .background(GestColor.navyDepth, CircleShape)
                        .border(GestBorder.hairline, colors.goldEdge, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.PortableWifiOff,
                        contentDescription = null,
                        tint = colors.signature,
                        modifier = Modifier.size(14.dp),
                    )
                }
                Text(
                    "Nessun canale collegato per questa struttura.",
                    style = GestType.footnote,
                    color = colors.textSecondary,
                )
            }
            GestDivider()
        } else {
            // Every channel row is followed by a divider. The empty state ends with one too, so
            // ExportRow is always separated from the content above it.
            group.channels.forEach { channel ->
                val isPending = model.pendingChannelId == channel.id
                // This is null when nextSyncInfo has no entry for the channel, and PlatformRow
                // receives that null as is.
                val nextSync = model.nextSyncInfo[channel.id]
                PlatformRow(
                    channel = channel,
                    selected = isPending,
                    info = nextSync,
                    onConnect = remember(model, channel) { { model.pendingChannelAction(channel) } },
                    onSync = remember(model, channel) { { model.clearPendingChannel(channel) } },
                    onOpen = remember(onChannelClick, channel) { { onChannelClick(channel) } },
                    onEdit = remember(onChannelEdit, channel) { { onChannelEdit(channel) } },
                )
                GestDivider()
            }
        }
        ExportRow(propertyId = group.propertyId)
    }
}
