package it.selvitro.gest.ui.bookings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import it.selvitro.gest.data.model.BookingDetailDTO
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun isChatOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setChatOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun chatDraft(state: MutableState<String?>): String? = state.value

private fun guestChatSend(
    scope: CoroutineScope,
    chatOpen: MutableState<Boolean>,
    chatDraft: MutableState<String?>,
    sendMessage: (String) -> Unit,
    dto: BookingDetailDTO,
    draft: String,
) {
    // The chat is opened before sending starts.
    setChatOpen(chatOpen, true)
    setChatDraft(chatDraft, null)
    // The text sent is the draft parameter, not the chatDraft state, so resetting that state
    // beforehand does not change what gets sent. The send runs later in scope, not before this
    // function returns.
    scope.launch { sendMessage(draft) }
}

@Composable
private fun NotesCard(draft: String, onChange: (String) -> Unit, dirty: Boolean, busy: Boolean, onSave: () -> Unit) {
    val colors = GestTheme.colors
    SectionCard(Icons.Outlined.Description, "Note interne") {
        val shape = RoundedCornerShape(GestRadius.lg)
        BasicTextField(
            value = draft,
            onValueChange = onChange,
            textStyle = GestType.body.copy(color = colors.textPrimary),
            cursorBrush = SolidColor(colors.ink),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 88.dp)
                .background(colors.background, shape)
                .border(GestBorder.hairline, colors.borderStrong, shape)
                .padding(GestSpacing.md)
                .semantics { contentDescription = "Note interne" }
                .testTag("booking-detail-notes-editor"),
        )
        // The save actions are shown only while dirty is true and are removed again once it turns
        // false.
        AnimatedVisibility(visible = dirty) { NotesCardActions(busy, onSave) }
    }
}
