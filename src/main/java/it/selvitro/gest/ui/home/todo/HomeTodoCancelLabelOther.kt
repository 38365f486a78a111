/*
 * Renders the same "Annulla" label as HomeTodoCancelLabel, also in secondary text color, within a
 * row.
 */
package it.selvitro.gest.ui.home.todo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import it.selvitro.gest.ui.theme.GestColors

@Composable
internal fun RowScope.HomeTodoCancelLabelOther(c: GestColors) {
  Text("Annulla", color = c.textSecondary)
}
