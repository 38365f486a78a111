/*
 * Provides the row-level composables of the shared chat list: the new-chat dropdown, a tappable
 * conversation row and a message bubble. They only read the model cards and report taps through
 * callbacks, leaving loading and navigation to the caller. All colours come from BkColor.
 */
package it.selvitro.core.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.model.ChatContactCard
import it.selvitro.core.model.ChatMessageCard
import it.selvitro.core.model.ChatThreadCard

/** "Nuova chat": the menu of [contacts]; picking one calls [onPick]. */
@Composable
internal fun NewChatMenu(contacts: List<ChatContactCard>, onPick: (ChatContactCard) -> Unit) {
    // Remembered per menu instance, so the open flag survives recomposition but resets if the menu
    // leaves the screen.
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open = true }) {
            Icon(Icons.Filled.Add, contentDescription = null, tint = BkColor.azure)
            Text("Nuova chat", color = BkColor.azure)
        }
        // Tapping outside the menu or pressing back closes it without picking anything.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // An empty contacts list opens an empty menu; each item closes the menu before calling
            // onPick.
            contacts.forEach { contact ->
                DropdownMenuItem(text = { Text(contact.name) }, onClick = { open = false; onPick(contact) })
            }
        }
    }
}

/** One conversation of the list: title and last message; a tap calls [onClick]. */
@Composable
internal fun ThreadRow(thread: ChatThreadCard, onClick: () -> Unit) {
    // Modifier order matters here. clip comes before background and clickable, so both the fill
    // and the touch ripple follow the rounded corners. padding comes last, so the whole card,
    // padding included, takes the tap.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(BkColor.card)
            .clickable(onClick = onClick)
            .padding(14.dp),
    ) {
        Text(thread.title, style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold))
        // Without a last message the row shows the title alone.
        thread.lastMessage?.let {
            // Long previews are cut to one line with an ellipsis.
            Text(it, style = TextStyle(color = BkColor.muted, fontSize = 13.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** One message: the user's own on the right in azure, the others on the left. */
@Composable
internal fun Bubble(message: ChatMessageCard) {
    // Aligning a full-width box to its end or start puts the bubble on the right for own messages
    // and on the left for the others.
    Box(Modifier.fillMaxWidth(), contentAlignment = if (message.mine) Alignment.CenterEnd else Alignment.CenterStart) {
        // Bubbles wrap up to 280 dp wide; own messages draw card-coloured text on azure, the
        // others ink on card2.
        Text(
            message.text,
            modifier = Modifier
                .widthIn(max = 280.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (message.mine) BkColor.azure else BkColor.card2)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            style = TextStyle(color = if (message.mine) BkColor.card else BkColor.ink, fontSize = 14.sp),
        )
    }
}
