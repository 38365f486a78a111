/*
 * Draws, as a lazy list item, an inline warning banner: a row with a small warning icon and the
 * given message as footnote text, both tinted with the cancelled-status color over a faint
 * background of that same color.
 */
package it.selvitro.gest.ui.org

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestType

private class StatusMessageItem(private val msg: String) {

    @Composable
    fun LazyItemScope.Content() {
        // Padding before background leaves an outer margin on start, top and end only, with none
        // below; the second padding, after background, insets the icon and text inside the rounded
        // tinted box.
        Row(
            modifier = Modifier
                .padding(start = GestSpacing.xl, top = GestSpacing.xl, end = GestSpacing.xl)
                .fillMaxWidth()
                .background(
                    color = GestColor.statusCancelled.copy(alpha = 0.08f),
                    shape = RoundedCornerShape(GestRadius.lg)
                )
                .padding(GestSpacing.lg),
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
            verticalAlignment = Alignment.Top,
        ) {
            // contentDescription is null, so accessibility services read only the message text and
            // not the icon.
            Icon(
                imageVector = Icons.Filled.Warning,
                contentDescription = null,
                tint = GestColor.statusCancelled,
                modifier = Modifier.size(16.dp),
            )
            Text(
                text = msg,
                style = GestType.footnote,
                color = GestColor.statusCancelled,
            )
        }
    }
}
