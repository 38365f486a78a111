/*
 * Shows an outcome message as padded body text whose colour follows a shared Boolean state; since
 * failed is a MutableState read during composition, changing it recomposes the text in the other
 * colour.
 */
package it.selvitro.gest.ui.home.todo

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestType

/**
 * The message is shown exactly as given, so an empty m still takes its padded space.
 */
@Composable
internal fun OutcomeMessageText(
    m: String,
    failed: MutableState<Boolean>,
) {
            // The text is the same in both cases. Only the colour changes: the cancelled colour
            // when failed.value is true, and the confirmed colour otherwise.
            Text(
                m,
                Modifier.padding(GestSpacing.lg),
                color = if (failed.value) GestColor.statusCancelled else GestColor.statusConfirmed,
                style = GestType.body,
            )
}
