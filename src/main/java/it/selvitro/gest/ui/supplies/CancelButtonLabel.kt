/*
 * Draws the cancel button's fixed label "Annulla" in the theme's secondary text colour, inside a
 * row.
 */
package it.selvitro.gest.ui.supplies

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import it.selvitro.gest.ui.theme.GestColors

@Composable
internal fun RowScope.CancelButtonLabel(colors: GestColors) {
    Text("Annulla", color = colors.textSecondary)
}
