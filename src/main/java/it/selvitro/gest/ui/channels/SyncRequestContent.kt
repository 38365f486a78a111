/*
 * Builds a row slot that renders the ink-colored "Richiedi sync" label from the given color set.
 */
package it.selvitro.gest.ui.channels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import it.selvitro.gest.ui.theme.GestColors

internal fun SyncRequestContent(c: GestColors): @Composable RowScope.() -> Unit = {
    Text("Richiedi sync", color = c.ink)
}
