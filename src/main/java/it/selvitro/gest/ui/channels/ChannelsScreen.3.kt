/*
 * Draws one channel card and its platform medallion. PropertyCard reads a ChannelDTO and sends
 * every user action to ChannelsViewModel: a tap on the text column opens analytics, a long press
 * asks to disconnect, and the trailing button either syncs or disconnects. PlatformMedallion shows
 * the platform's initial and a coloured badge, and fades both when the channel is not connected.
 */
package it.selvitro.gest.ui.channels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import it.selvitro.gest.data.model.ChannelDTO
import it.selvitro.gest.ui.components.platformLabel
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

@Composable
private fun PropertyCard(model: ChannelsViewModel, dto: ChannelDTO) {
  val c = GestTheme.colors
  // A null or blank platform falls back to the label "Canale". This raw value is used in the
  // caption, while the medallion goes through platformLabel instead.
  val platform = if (dto.platform.isNullOrBlank()) "Canale" else dto.platform
  // Sync needs a non-blank platform and a status other than "defined", compared without case. For
  // example, status "DEFINED" gives false, so the card shows the Disconnetti button.
  val canSync = !dto.platform.isNullOrBlank() && !dto.status.equals("defined", ignoreCase = true)

  CRow(
      alignment = Alignment.CenterVertically,
      modifier =
          Modifier.fillMaxWidth()
              .clip(RoundedCornerShape(14.dp))
              .background(c.surfaceRaised)
              .border(GestBorder.hairline, c.hairline, RoundedCornerShape(14.dp))
              .padding(14.dp)) {
        PlatformMedallion(dto.platform, dto.isConnected)
        CColumn(
            modifier =
                Modifier.weight(1f)
                    .padding(start = 14.dp)
                    .pointerInput(dto.id) {
                      // Only the text column reacts to taps and long presses. The medallion and
                      // the button are outside this detector.
                      detectTapGestures(
                          onLongPress = { model.askDisconnect(dto) },
                          onTap = { model.openAnalytics(dto) })
                    }) {
              CText(dto.name, style = GestType.subheadline, modifier = Modifier.fillMaxWidth())
              CText(
                  "$platform   ${if (dto.isConnected) "Connesso" else "Non connesso"}",
                  style = GestType.caption,
                  color = c.textSecondary)
            }
        // Exactly one button is shown, chosen by canSync.
        if (canSync) {
          GestButton(
              variant = ButtonVariant.SUCCESS,
              onClick = { model.requestSync(dto.id) },
              label = "Sincronizza")
        } else {
          GestButton(
              variant = ButtonVariant.OUTLINE,
              onClick = { model.disconnect(dto.id) },
              label = "Disconnetti",
              modifier = Modifier.padding(start = 0.dp))
        }
      }
}

/** Circle with the platform's initial and a platform-coloured badge, dimmed when not connected. */
@Composable
private fun PlatformMedallion(platform: String?, connected: Boolean) {
  val c = GestTheme.colors
  Box(
      Modifier.size(38.dp).alpha(if (connected) 1f else 0.55f),
      contentAlignment = Alignment.TopStart) {
        Box(
            Modifier.size(38.dp)
                .background(GestColor.navyDepth, CircleShape)
                .border(GestBorder.hairline, c.goldEdge, CircleShape),
            contentAlignment = Alignment.Center) {
              // take(1) keeps the label's first character, and an empty label shows nothing.
              Text(
                  platformLabel(platform).take(1),
                  color = Color.White,
                  style = GestType.headline)
            }
        // The badge sits at the bottom-end corner, pushed 2dp outward so it overlaps the circle's
        // edge. Its border in the card's surface colour makes it look cut out.
        Box(
            Modifier.align(Alignment.BottomEnd)
                .offset(x = 2.dp, y = 2.dp)
                .size(13.dp)
                .background(GestColor.platform(platform), CircleShape)
                .border(2.dp, c.surfaceRaised, CircleShape))
      }
}
