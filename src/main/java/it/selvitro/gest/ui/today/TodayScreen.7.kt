package it.selvitro.gest.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.gest.data.model.BookingRowDTO
import it.selvitro.gest.ui.components.channelLabel
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

/**
 * Stay row card: a hairline-bordered 14-dp bubble with an 84×72-dp thumb carrying a
 * channel chip, the guest name with flag, the accommodation title, a guests-count line,
 * and a trailing time chip (or the start date for upcoming stays) plus a progress ring.
 */
@Composable
private fun StayRowCard(
    model: TodayViewModel,
    dto: BookingRowDTO,
    kind: StayKind,
    accent: Color,
    onClick: () -> Unit,
) {
    val cs = GestTheme.colors
    val ops = model.opsOf(dto.id)
    val cityTax = model.today?.cityTax?.get(dto.id)
    // cityTax is null when today's data isn't loaded or has no entry for this booking.
    val (pDone, pTotal) = stayProgress(ops, kind, cityTax)
    // Departure rows show the departure time; other rows show the arrival time
    // (ops override first, then the channel's arrival time).
    val timeLabel = if (kind == StayKind.Departure) ops.departureTime
        else (ops.arrivalTime ?: model.today?.channel?.get(dto.id)?.arrivalTime)

    // The same shape is used for the clip and the border, so their corners line up.
    val shape = RoundedCornerShape(14.dp)
    // Clipping before background and clickable keeps the ripple inside the rounded shape. Padding
    // comes last, so the whole card, padding included, is tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(cs.card)
            .border(GestBorder.hairline, cs.border, shape)
            .clickable(onClick = onClick)
            .testTag("today-row-${dto.id}")
            .padding(GestSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
    ) {
        // 84×72-dp thumb with a channel chip bottom-left.
        Box(
            modifier = Modifier
                .size(width = 84.dp, height = 72.dp)
                .clip(RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.BottomStart,
        ) {
            PropertyThumb(model.cover(dto.propertyId))
            // The chip is drawn after the thumb so it sits on top of it. The outer padding insets
            // it 4 dp from the thumb's edge, and the inner padding sizes the chip around its text.
            Text(
                text = channelLabel(dto.channel),
                modifier = Modifier
                    .padding(4.dp)
                    .background(GestColor.accountingChannel(dto.channel.raw), RoundedCornerShape(4.dp))
                    .padding(horizontal = 5.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 9.sp,
                fontWeight = FontWeight.Medium,
            )
        }

        // weight(1f) gives this column the leftover width, so the trailing column keeps its
        // natural size.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // fill = false lets a long name shrink and ellipsize so the flag stays visible,
                // without pushing the flag to the far end when the name is short.
                Text(
                    text = model.nameOf(dto),
                    modifier = Modifier.weight(1f, fill = false),
                    color = cs.ink,
                    style = GestType.headline,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // No flag is drawn when flagOf returns null.
                model.flagOf(dto.id)?.let { Text(it) }
            }
            Text(
                text = dto.propertyTitle,
                color = cs.textSecondary,
                style = GestType.footnote,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Guests count line; falls back to a prompt when no count is known.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The icon is decorative because the text beside it carries the meaning.
                Icon(
                    Icons.Outlined.PersonOutline,
                    contentDescription = null,
                    tint = cs.textSecondary,
                    modifier = Modifier.size(12.dp),
                )
                // A null count shows the prompt text instead of an adults label.
                val adults = model.adultsOf(dto)
                Text(
                    text = adults?.let { adultsLabel(it) } ?: "Ospiti da chiedere",
                    color = cs.textSecondary,
                    style = GestType.caption,
                )
            }
        }

        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when (kind) {
                // A missing time shows the "—:—" placeholder on a tertiary background instead of
                // the accent colour. This branch renders the same as the default one because
                // timeLabel has already picked the departure or arrival time.
                StayKind.Departure -> Text(
                    text = timeLabel ?: "—:—",
                    modifier = Modifier
                        .background(if (timeLabel == null) cs.textTertiary else accent, CircleShape)
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    color = Color.White,
                    style = GestType.footnoteMedium,
                )
                // Upcoming rows show the start date, so timeLabel is not used here.
                StayKind.Upcoming -> Text(
                    text = whenLabel(dto.dateStart),
                    color = cs.ink,
                    style = GestType.captionSemibold,
                )
                else -> Text(
                    text = timeLabel ?: "—:—",
                    modifier = Modifier
                        .background(
                            if (timeLabel == null) cs.textTertiary else accent,
                            CircleShape,
                        )
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    color = Color.White,
                    style = GestType.footnoteMedium,
                )
            }
            // Upcoming and in-house rows get no progress ring, so the pDone/pTotal computed above
            // are drawn only for the other kinds.
            if (kind != StayKind.Upcoming && kind != StayKind.InHouse) {
                ProgressRing(done = pDone, total = pTotal, color = accent)
            }
        }
    }
}
