/*
 * Supplies the two round legend swatches for the occupancy view, one striped for closed days and
 * one filled with OccupancyFree for free days. Each is a composable lambda rather than a function,
 * so a legend can hold it as a value and draw it wherever its marker goes.
 */
package it.selvitro.gest.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

object OccupancyLegendMarkers {

    /** Round striped swatch for closed days. */
    internal val closedDays: @Composable () -> Unit = @Composable {
        // Clipping to CircleShape makes the striped fill round, matching the free-day swatch.
        StripedClosed(Modifier.size(14.dp).clip(CircleShape))
    }

    /** Round swatch for free days. */
    internal val freeDays: @Composable () -> Unit = @Composable {
        // Same 14.dp size as the closed-day swatch, so legend entries line up.
        Box(Modifier.size(14.dp).background(OccupancyFree, CircleShape))
    }
}
