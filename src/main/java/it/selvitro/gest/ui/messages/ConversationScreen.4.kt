package it.selvitro.gest.ui.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import it.selvitro.gest.data.model.MessageRowDTO
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestDepth

// One message bubble: organisation messages sit on the right, guest messages on the left,
// followed by the time label or the "sending" label while the message is being sent.
@Composable
private fun Bubble(dto: MessageRowDTO, sending: Boolean) {
    val c = GestTheme.colors
    val align = if (dto.fromOrg) Alignment.End else Alignment.Start
    val shape = RoundedCornerShape(GestRadius.xl)
    // The 52.dp inset on the side away from the speaker stops a bubble from spanning the full
    // width.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = if (dto.fromOrg) 52.dp else 0.dp,
                end = if (dto.fromOrg) 0.dp else 52.dp,
            )
            .semantics(mergeDescendants = true) {
                // Merged so the bubble is announced as one item, prefixed by speaker.
                contentDescription =
                    (if (dto.fromOrg) "Tu" else "Ospite") + ": " + dto.body + "." + if (sending) " In invio." else ""
            },
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = align,
    ) {
        // Modifier order matters: alpha dims the whole bubble while sending, gestDepth precedes
        // clip so the clip doesn't cut it, backgrounds follow clip so the fill takes the rounded
        // shape, and padding comes last so text sits inside the fill. Only guest bubbles get a
        // hairline border.
        Text(
            dto.body,
            style = GestType.body.copy(fontSize = GestType.headline.fontSize),
            modifier = Modifier
                .alpha(if (sending) 0.55f else 1f)
                .gestDepth(GestRadius.xl)
                .clip(shape)
                .then(
                    if (dto.fromOrg) Modifier.background(GestColor.navyDepth)
                    else Modifier
                        .background(c.bubbleGuest)
                        .border(GestBorder.hairline, c.border, shape)
                )
                .padding(
                    horizontal = GestSpacing.lg,
                    vertical = GestSpacing.md + GestSpacing.xxs,
                ),
            color = if (dto.fromOrg) Color.White else c.textPrimary,
        )
        // While sending, this label replaces the time.
        Text(
            if (sending) "Invio…" else conversationTimeLabel(dto.createdAt),
            style = GestType.micro,
            color = c.textTertiary,
        )
    }
}
