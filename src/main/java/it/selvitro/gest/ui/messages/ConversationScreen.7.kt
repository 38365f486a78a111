/*
 * Shows a guest's conversation as a full-screen overlay, with a bar of buttons to copy or share
 * the guest's link. GuestChatOverlay draws ConversationScreen for the link's conversation id,
 * guest name and property title, and passes GuestLinkBar for that link as the trailing content. A
 * "Chiudi" label drawn on top and the system back both call onClose. LocalGuestChat passes a
 * callback for opening a ChatTarget down the composition tree.
 */
package it.selvitro.gest.ui.messages

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import it.selvitro.gest.data.model.GuestChatLinkDTO
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.today.copyToClipboard

/**
 * The default is an empty lambda, so a call made outside any provider of this local does nothing.
 */
val LocalGuestChat = staticCompositionLocalOf<(ChatTarget) -> Unit> { {} }

/**
 * Tastini per copiare il link dell'ospite o mandarlo con lo share sheet del telefono.
 */
@Composable
fun GuestLinkBar(dto: GuestChatLinkDTO) {
    val ctx = LocalContext.current
    // This is remembered with no key, so once set it stays true while the bar is composed, even if
    // a different dto arrives.
    var copied by remember { mutableStateOf(false) }

    fun copy() {
        // Copy puts dto.url on the clipboard, while share sends dto.shareText, which is a
        // different field.
        copyToClipboard(ctx, "Link per l'ospite", dto.url)
        copied = true
    }

    fun share() {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, dto.shareText)
        }
        // Any exception from startActivity is discarded, so a failed launch changes nothing on
        // screen.
        runCatching { ctx.startActivity(Intent.createChooser(send, "Manda")) }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Padding comes after clip, background and clickable, so the whole rounded pill is the tap
        // target and the ripple is clipped to the circle.
        Text(
            text = if (copied) "Copiato ✓" else "Copia link",
            style = GestType.caption,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surface)
                .clickable { copy() }
                .padding(horizontal = 14.dp, vertical = 8.dp)
                .testTag("guest-link-copy"),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "Manda",
            style = GestType.caption,
            color = Color.White,
            modifier = Modifier
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary)
                .clickable { share() }
                .padding(horizontal = 14.dp, vertical = 8.dp)
                .testTag("guest-link-share"),
        )
    }
}

/**
 * Overlay a schermo pieno del canale con l'ospite, chiudibile via «Chiudi» o back di sistema.
 */
@Composable
fun GuestChatOverlay(target: ChatTarget, onClose: () -> Unit) {
    // While the overlay is composed, system back calls onClose and does not reach handlers
    // composed earlier.
    BackHandler(onBack = onClose)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable(enabled = false) {},
        contentAlignment = Alignment.TopStart,
    ) {
        ConversationScreen(
            target.link.conversationId,
            target.guestName,
            target.propertyTitle,
            null,
        ) { GuestLinkBar(target.link) }
        // It is declared after ConversationScreen, so it draws on top of it, below the status bar.
        // Here the padding comes before clickable, so only the text itself responds to taps.
        Text(
            text = "Chiudi",
            style = GestType.body,
            color = Color.White,
            modifier = Modifier
                .statusBarsPadding()
                .padding(horizontal = GestSpacing.lg, vertical = 12.dp)
                .clickable(onClick = onClose)
                .testTag("guest-chat-close"),
        )
    }
}
