/*
 * Renders a conversation's messages as a scrolling list, or a centered placeholder when there are
 * none. Messages whose author type is "host" appear right-aligned in bubbles with a selection
 * circle, a delivery mark and a send time, while every other message is handed to ReplyBubble on
 * the left. The list scrolls to the last message whenever the message count changes. Selection
 * arrives from the caller as a set of message ids, which this code only reads.
 */
package it.selvitro.gest.ui.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.gest.data.model.MessageRowDTO
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

@Composable
private fun MessagesList(messages: List<MessageRowDTO>, selectedIds: Set<String>) {
    val colors = GestTheme.colors
    // An empty list gets a centered icon, title and hint in place of the list, so callers need not
    // handle the no-messages case themselves.
    if (messages.isEmpty()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(GestSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.lg, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .background(GestColor.navyDepth, CircleShape)
                    .border(GestBorder.hairline, colors.goldEdge, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.Chat,
                    contentDescription = null,
                    tint = colors.signature,
                    modifier = Modifier.size(24.dp),
                )
            }
            Text("Nessun messaggio", color = colors.textPrimary, style = GestType.title3)
            Text(
                "Scrivi il primo messaggio all'ospite qui sotto.",
                color = colors.textSecondary,
                style = GestType.footnote,
                textAlign = TextAlign.Center,
            )
        }
        // Returning here keeps the scroll effect below from running on an empty list, where
        // lastIndex would be -1.
        return
    }

    val listState = rememberLazyListState()
    // Scroll to the newest message whenever the message count changes.
    LaunchedEffect(messages.size) {
        // The effect is keyed on the count, so only a change in size triggers a scroll: with 3
        // messages the key is 3 and the target is index 2, and when a fourth arrives the key
        // becomes 4 and the list animates to index 3. Editing a message without changing the count
        // does not scroll.
        listState.animateScrollToItem(messages.lastIndex)
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(GestSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.lg),
    ) {
        // Keying items by id keeps each row's composition tied to its message as items are
        // inserted. Compose rejects duplicate keys, so ids must be unique within the list.
        items(messages, key = { it.id }) { msg ->
            val isHost = msg.author_type == "host"
            // Only host rows read this flag. Reply rows return before using it, so ids of non-host
            // messages in selectedIds have no visible effect.
            val isSelected = msg.id in selectedIds
            if (!isHost) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                ) {
                    ReplyBubble(msg = msg)
                }
                // This exits only the current item's lambda, not the whole list, so later messages
                // still render.
                return@items
            }
            // The same background is used for the selected marker and for the bubble, so a
            // selected message's marker matches its bubble.
            val bubbleBg = brush(GestColor.goldLight)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Both branches draw a 24dp circle, filled with a check when selected and
                    // outlined otherwise. The bubble therefore stays in the same place when
                    // selection toggles.
                    if (isSelected) {
                        Box(
                            modifier = Modifier
                                .size(24.dp)
                                .clip(CircleShape)
                                .background(bubbleBg),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = Icons.Default.CheckCircle,
                                contentDescription = null,
                                tint = GestColor.navyDark,
                                modifier = Modifier.size(14.dp),
                            )
                        }
                    } else {
                        Box(
                            modifier = Modifier
                                .size(24.dp)
                                .clip(CircleShape)
                                .border(GestBorder.hairline, PebbleOnLight, CircleShape),
                        )
                    }
                    Spacer(Modifier.width(GestSpacing.md))
                    Column(
                        horizontalAlignment = Alignment.End,
                    ) {
                        // The corners are given as top-start, top-end, bottom-end, bottom-start,
                        // so the small 4dp corner is the bottom-end one, on the side these bubbles
                        // are aligned to.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(16.dp, 16.dp, 4.dp, 16.dp))
                                .background(bubbleBg)
                                .padding(horizontal = GestSpacing.md, vertical = GestSpacing.sm),
                        ) {
                            Text(text = msg.body, color = GestColor.navyDark, style = GestType.body)
                        }
                        // A message counts as delivered as soon as at least one channel is listed.
                        // With an empty list, only the time is shown.
                        val delivered = msg.sent_via_channels.isNotEmpty()
                        Row(
                            modifier = Modifier.padding(top = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(GestSpacing.xSmall),
                        ) {
                            if (delivered) {
                                Text(
                                    text = "✓✓",
                                    color = colors.signature,
                                    style = GestType.monoSmall,
                                    fontSize = 9.sp,
                                )
                            }
                            // The time is shown on every host message, whether or not it was
                            // delivered, and the formatting is left to
                            // GuestRequestFormat.timeShort.
                            Text(
                                text = GuestRequestFormat.timeShort(msg.sent_at),
                                color = colors.textTertiary,
                                style = GestType.monoSmall,
                                fontSize = 9.sp,
                            )
                        }
                    }
                    // This trailing gap keeps host rows from touching the end edge, beyond the
                    // list's own content padding.
                    Spacer(Modifier.width(GestSpacing.sm))
                }
            }
        }
    }
}
