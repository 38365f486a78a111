/*
 * Renders the editable guest name for one stay, preferring the stay's own name over the channel's.
 * Edits go into guestName through setText, and the booking supplies the placeholder.
 */
package it.selvitro.gest.ui.today

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardCapitalization
import it.selvitro.gest.data.model.BookingRowDTO
import it.selvitro.gest.data.model.ChannelStayDTO
import it.selvitro.gest.data.model.StayOpsDTO
import it.selvitro.gest.ui.components.otaGuestName

/** Guest-name field with effective value (stay override + channel fallback). */
internal class DetailsCardGuestNameField(
    private val stay: StayOpsDTO,
    private val channel: ChannelStayDTO?,
    private val vm: TodayViewModel,
    private val id: String,
    private val booking: BookingRowDTO,
) {
    @Composable
    operator fun invoke() {
        // Only null falls through: a stay name of "" hides a channel name of "Rossi", and both
        // null give "".
        val name = stay.guestName ?: channel?.guestName ?: ""
        // Word capitalization suits names with several parts.
        PlainField(
            value = name,
            onChange =
                remember(vm, id) {
                    { v -> setText(vm, id, "guestName", v) { s, value -> s.copy(guestName = value) } }
                },
            placeholder = otaGuestName(booking.guestName, booking.channel),
            fieldKey = "today-guest-name-$id",
            keyboard = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
        )
    }
}
