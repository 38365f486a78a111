/*
 * Shows the departure-time menu for one stay and sends picks through setTextOrNull under the key
 * departureTime. It reads only the stay's own time, with no channel fallback.
 */
package it.selvitro.gest.ui.today

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import it.selvitro.gest.data.model.StayOpsDTO

/** Dropdown to pick departure (out) time. */
internal class DetailsCardDepartureTime(
    private val stay: StayOpsDTO,
    private val id: String,
    private val vm: TodayViewModel,
) {
    @Composable
    operator fun invoke() {
        // The callback is remembered per view model and id, so recomposition reuses it.
        TimeMenu(
            value = stay.departureTime,
            fieldKey = "today-time-$id",
            onChange =
                remember(vm, id) {
                    { v -> setTextOrNull(vm, id, "departureTime", v) { s, value -> s.copy(departureTime = value) } }
                },
        )
    }
}
