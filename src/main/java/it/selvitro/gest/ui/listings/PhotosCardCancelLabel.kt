/*
 * Draws the "Annulla" cancel text in the secondary text colour, for use inside a row.
 */
package it.selvitro.gest.ui.listings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import it.selvitro.gest.ui.theme.GestColors

@Composable
private fun RowScope.PhotosCardCancelLabel(
    colors: GestColors,
) {
        Text("Annulla", color = colors.textSecondary)
}
