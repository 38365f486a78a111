/*
 * Builds a reusable row slot that renders the "Annulla" label in the secondary text color.
 */
package it.selvitro.gest.ui.channels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import it.selvitro.gest.ui.theme.GestColors

internal fun CancelContent(c: GestColors): @Composable RowScope.() -> Unit = {
    Text("Annulla", color = c.textSecondary)
}
