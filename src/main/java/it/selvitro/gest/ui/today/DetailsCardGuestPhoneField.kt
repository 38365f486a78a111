/*
 * Renders the editable guest phone for one stay, preferring the stay's own number over the
 * channel's. Edits go into guestPhone through setText.
 */
package it.selvitro.gest.ui.today

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import it.selvitro.gest.data.model.ChannelStayDTO
import it.selvitro.gest.data.model.StayOpsDTO

/** Guest-phone field with effective value (stay override + channel fallback). */
internal class DetailsCardGuestPhoneField(
    private val stay: StayOpsDTO,
    private val channel: ChannelStayDTO?,
    private val vm: TodayViewModel,
    private val id: String,
) {
    @Composable
    operator fun invoke() {
        // Only null falls through: a null stay number with a channel number of +39 333 shows +39
        // 333, while a stay value of "" hides the channel number.
        val phone = stay.guestPhone ?: channel?.guestPhone ?: ""
        // The edit callback is remembered per vm and id.
        PlainField(
            value = phone,
            onChange =
                remember(vm, id) {
                    { v -> setText(vm, id, "guestPhone", v) { s, value -> s.copy(guestPhone = value) } }
                },
            placeholder = "+39 …",
            fieldKey = "today-phone-$id",
            keyboard = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
    }
}
