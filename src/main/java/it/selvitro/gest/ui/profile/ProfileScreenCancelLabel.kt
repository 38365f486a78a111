/*
 * Draws the fixed cancel text in the theme's secondary text color; the RowScope receiver limits
 * calls to row content.
 */
package it.selvitro.gest.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import it.selvitro.gest.ui.theme.GestColors

// Content of the cancel TextButton.
@Composable
internal fun RowScope.CancelLabel(colors: GestColors) {
    Text("Annulla", color = colors.textSecondary)
}
