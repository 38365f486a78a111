/*
 * Shows one pill per availability option, highlights the current one by ordinal and writes the
 * tapped option back to the shared state.
 */
package it.selvitro.gest.ui.calendar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AvailabilityPills(availability: MutableState<BlockAvailability>) {
    Pills(BlockAvailability.entries.map { it.label }, availability.value.ordinal, "block-availability") {
        availability.value = BlockAvailability.entries[it]
    }
}
