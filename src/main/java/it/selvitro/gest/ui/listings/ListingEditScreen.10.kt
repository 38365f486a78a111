package it.selvitro.gest.ui.listings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import kotlin.ranges.IntRange

// Shows a count with its singular or plural label and two buttons that step it within range.
@Composable
private fun CapacityTile(
    icon: ImageVector,
    value: Int,
    singular: String,
    plural: String,
    range: IntRange,
    modifier: Modifier,
    onValueChange: (Int) -> Unit,
) {
    val c = GestTheme.colors
    Column(
        modifier = modifier.padding(vertical = GestSpacing.sm),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Decorative only, so screen readers announce just the number and its label.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = c.signature,
        )
        Text(
            text = value.toString(),
            color = c.ink,
            style =
                TextStyle(
                    fontSize = 28.sp,
                    fontFamily = FontFamily.Serif,
                ),
        )
        // Plural for every count except exactly 1, including 0.
        Text(if (value == 1) singular else plural, color = c.textSecondary, style = GestType.caption)

        Row(
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Enabled only above range.first, so steps of one never go below it: with range 1..8
            // and value 1 this button is disabled. The caller must store the new value for the
            // tile to change.
            StepButton(
                Icons.Outlined.Remove,
                "Meno $plural",
                value > range.first,
                { onValueChange(value - 1) },
            )
            // Enabled only below range.last: with range 1..8 and value 8 only minus works. Both
            // buttons' labels always use the plural form.
            StepButton(
                Icons.Outlined.Add,
                "Più $plural",
                value < range.last,
                { onValueChange(value + 1) },
            )
        }
    }
}
