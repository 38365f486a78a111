/*
 * Holds a composable that shows the OK label as plain text in the theme's ink colour.
 */
package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import it.selvitro.gest.ui.theme.GestColors

private class DateRowOkLabel(private val c: GestColors) {
    @Composable
    fun RowScope.Content() {
        Text("OK", color = c.ink)
    }
}
