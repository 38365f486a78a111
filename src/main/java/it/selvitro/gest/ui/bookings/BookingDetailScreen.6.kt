package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import it.selvitro.gest.data.model.BookingDetailDTO
import it.selvitro.gest.ui.messages.LocalGuestChat
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import kotlinx.coroutines.launch

/**
 * Card that opens the guest conversation for this booking. A null detail is passed to the
 * repository unchanged, together with the reference.
 */
@Composable
private fun GuestChatCard(
    detail: BookingDetailDTO?,
    reference: String,
) {
    val Colors = GestTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // The chat is opened through the composition local, and only with the target returned on
    // success.
    val openChat = LocalGuestChat.current

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Colors.surfaceRaised, RoundedCornerShape(GestRadius.xl))
            .border(GestBorder.hairline, Colors.border, RoundedCornerShape(GestRadius.xl))
            .padding(GestSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.md),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GestSpacing.md)) {
            // The icon is decorative; the title next to it already names the action for screen
            // readers.
            Icon(Icons.AutoMirrored.Outlined.Chat, contentDescription = null, tint = Colors.ink, modifier = Modifier.size(20.dp))
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Chat con l'ospite", style = GestType.headline, color = Colors.ink)
                Text(
                    "Gli mandi un link: vede il soggiorno e ti scrive da lì, senza scaricare nulla.",
                    style = GestType.footnote,
                    color = Colors.textSecondary,
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 46.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Colors.navy)
                .clickable(enabled = !isLoading) {
                    // The button is disabled while isLoading is true, so repeated taps do not
                    // start overlapping requests once loading has begun.
                    scope.launch {
                        isLoading = true
                        // Clear the previous error first so a retry does not keep showing an old
                        // failure.
                        errorMessage = null
                        // runCatching turns any thrown error into the message below, so a failed
                        // open never leaves the card stuck.
                        runCatching { MessagesRepository.openGuestConversation(detail, reference) }
                            .onSuccess { target -> openChat(target) }
                            .onFailure { e ->
                                errorMessage = e.message ?: "Impossibile aprire la chat con l'ospite"
                            }
                        // Runs after both success and failure, so the button is enabled again in
                        // either case.
                        isLoading = false
                    }
                }
                .testTag("booking-guest-chat"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm, Alignment.CenterHorizontally),
        ) {
            if (isLoading) CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
            Text("Scrivi all'ospite", style = GestType.bodySemibold, color = Color.White)
        }
        // The error stays visible until the next tap clears it.
        errorMessage?.let {
            Text(it, style = GestType.footnote, color = GestColor.statusCancelled)
        }
    }
}
