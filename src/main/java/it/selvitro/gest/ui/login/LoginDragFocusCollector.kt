package it.selvitro.gest.ui.login

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.ui.focus.FocusManager

import kotlinx.coroutines.flow.FlowCollector

/**
 * Clears focus (and so hides the keyboard) as soon as a drag starts.
 */
internal class LoginDragFocusCollector(
    private val focusManager: FocusManager,
) : FlowCollector<Interaction> {
    override suspend fun emit(interaction: Interaction) {
        // Only the start of a drag clears focus. Drag stops, cancels and every other interaction
        // pass through without effect.
        if (interaction is DragInteraction.Start) {
            focusManager.clearFocus()
        }
    }
}
