package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import it.selvitro.gest.ui.components.GestDivider
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

// A labelled field row: an upper-cased caption beside a value, with an
// optional divider under it.
@Composable
private fun FieldRow(
    label: String,
    value: String,
    valueColor: Color = GestTheme.colors.navy,
    showDivider: Boolean = true,
) {
    val c = GestTheme.colors
    Column {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = GestSpacing.md),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.lg),
        ) {
            // Unweighted, so the label is measured first at its natural width and kept to one
            // line.
            Text(
                label.uppercase(),
                style = GestType.caption.copy(letterSpacing = 0.4.sp),
                color = c.textSecondary,
                maxLines = 1,
            )
            // Only the value is weighted, so it takes whatever width the label leaves and
            // right-aligns in it. It wraps to at most two lines rather than pushing the label.
            Text(
                value,
                style = GestType.bodyMedium,
                color = valueColor,
                textAlign = TextAlign.End,
                maxLines = 2,
                modifier = Modifier.weight(1f),
            )
        }
        // Placed outside the padded Row, so the vertical padding stays between the text and the
        // divider.
        if (showDivider) GestDivider()
    }
}
