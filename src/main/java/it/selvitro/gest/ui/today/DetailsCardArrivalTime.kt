/*
 * Shows the arrival-time menu for one stay and sends each pick to the view model through
 * setTextOrNull under the key arrivalTime.
 */
package it.selvitro.gest.ui.today

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import it.selvitro.gest.data.model.ChannelStayDTO
import it.selvitro.gest.data.model.StayOpsDTO

/** Dropdown to pick arrival time (stay override + channel fallback). */
internal class DetailsCardArrivalTime(
    private val stay: StayOpsDTO,
    private val channel: ChannelStayDTO?,
    private val id: String,
    private val vm: TodayViewModel,
) {
    @Composable
    operator fun invoke() {
        // Only a null stay time falls back: a null stay time with a channel time of 15:00 shows
        // 15:00, and both null pass null.
        TimeMenu(
            value = stay.arrivalTime ?: channel?.arrivalTime,
            fieldKey = "today-time-$id",
            onChange =
                remember(vm, id) {
                    { v -> setTextOrNull(vm, id, "arrivalTime", v) { s, value -> s.copy(arrivalTime = value) } }
                },
        )
    }
}
