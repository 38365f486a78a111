/*
 * Renders an editable email field for one stay and writes each edit into guestEmail through
 * setText.
 */
package it.selvitro.gest.ui.today

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType

/** E-mail field. */
internal class DetailsCardEmailField(
    private val mail: String?,
    private val vm: TodayViewModel,
    private val id: String,
) {
    @Composable
    operator fun invoke() {
        // A null address shows as empty text. The updater copies whichever stay value it is given,
        // so the remembered lambda keys only on vm and id and holds no stale stay.
        PlainField(
            value = mail ?: "",
            onChange =
                remember(vm, id) {
                    { v -> setText(vm, id, "guestEmail", v) { s, value -> s.copy(guestEmail = value) } }
                },
            placeholder = "nome@esempio.it",
            fieldKey = "today-email-$id",
            keyboard = KeyboardOptions(keyboardType = KeyboardType.Email, capitalization = KeyboardCapitalization.None, autoCorrect = false),
        )
    }
}
