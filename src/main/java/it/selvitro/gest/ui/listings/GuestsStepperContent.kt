/*
 * Shows a guest row with a label, the current count and minus and plus buttons that change a
 * caller-owned MutableIntState by one. Reading intValue during composition makes the row recompose
 * on every change, so the shown number and both buttons' enabled flags follow the shared state.
 */
package it.selvitro.gest.ui.listings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.theme.GestColors
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestType

internal class GuestsStepperContent(
    private val colors: GestColors,
    private val guests: MutableIntState,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = GestSpacing.lg, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label all spare width, which pushes the number and the buttons
            // to the right edge.
            Text(
                "Ospiti",
                color = colors.textPrimary,
                style = GestType.body,
                modifier = Modifier.weight(1f),
            )
            // The test tag lets UI tests find and read the displayed count.
            Text(
                guests.intValue.toString(),
                color = colors.ink,
                style = GestType.bodySemibold,
                modifier = Modifier.padding(end = GestSpacing.md).testTag("create-listing-guests"),
            )
            // Guest count is kept within 1..50.
            StepButton(
                icon = Icons.Outlined.Remove,
                contentDescription = "Meno",
                enabled = guests.intValue > 1,
                onClick = { guests.intValue = guests.intValue - 1 },
            )
            // The bounds hold only through the enabled flags; nothing clamps the value. From 49,
            // one tap gives 50 and this button then turns disabled. A value outside 1..50 set
            // elsewhere is shown as is.
            StepButton(
                icon = Icons.Outlined.Add,
                contentDescription = "Più",
                enabled = guests.intValue < 50,
                onClick = { guests.intValue = guests.intValue + 1 },
            )
        }
    }
}
