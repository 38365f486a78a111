package it.selvitro.gest.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import it.selvitro.gest.data.model.BookingRowDTO
import it.selvitro.gest.ui.components.channelLabel
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

// One booking: a channel dot, the guest name, its status, details, and the call, chat and open actions.
@Composable
private fun BookingRow(
    dto: BookingRowDTO,
    guestName: String,
    timeLabel: String?,
    note: String?,
    canCall: Boolean,
    canChat: Boolean,
    onCall: () -> Unit,
    onChat: () -> Unit,
    onOpen: () -> Unit,
) {
    val colors = GestTheme.colors
    Column(
        modifier = Modifier.padding(vertical = GestSpacing.md),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
        ) {
            Box(
                Modifier
                    .size(9.dp)
                    .background(GestColor.accountingChannel(dto.channel.raw), CircleShape),
            )
            // Taking the remaining width keeps the three action circles at their own size, however
            // long the text is.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
                ) {
                    // weight(1f) makes the name give way first, so it is cut with an ellipsis
                    // while the badge keeps its full width.
                    Text(
                        guestName,
                        modifier = Modifier.weight(1f),
                        color = colors.ink,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = GestType.headline,
                    )
                    // Only the exact string "pending" shows the badge. Any other value, including
                    // a different case, shows nothing.
                    if (dto.status == "pending") {
                        Text(
                            "Da confermare",
                            modifier = Modifier
                                .background(GestColor.statusPending.copy(alpha = 0.12f), CircleShape)
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                            color = GestColor.statusPending,
                            maxLines = 1,
                            style = GestType.caption,
                        )
                    }
                }
                Text(
                    "${channelLabel(dto.channel)} \u00b7 ${dto.propertyTitle}",
                    color = colors.textSecondary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = GestType.footnote,
                )
                // A null label drops both the icon and the text. An empty string still shows the
                // clock icon beside blank text.
                if (timeLabel != null) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // The icon has no description because the time text beside it already
                        // carries the meaning.
                        Icon(
                            Icons.Outlined.Schedule,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = colors.ink,
                        )
                        Text(
                            timeLabel,
                            color = colors.ink,
                            style = GestType.caption,
                        )
                    }
                }
            }
            // The tags include dto.id so each row's buttons stay distinct. Two rows with the same
            // id would produce duplicate tags.
            ActionCircle(Icons.Outlined.Phone, "Chiama $guestName", "home-today-call-${dto.id}", canCall, onCall)
            ActionCircle(Icons.Outlined.ChatBubbleOutline, "Scrivi a $guestName", "home-today-chat-${dto.id}", canChat, onChat)
            ActionCircle(
                Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                "Apri la prenotazione",
                "home-today-open-${dto.id}",
                false,
                onOpen,
            )
        }
        // A null note adds no line, so the row keeps only the spacing of its first line.
        if (note != null) {
            Text(
                note,
                modifier = Modifier.padding(start = 21.dp),
                color = colors.textSecondary,
                style = GestType.caption,
            )
        }
    }
}
