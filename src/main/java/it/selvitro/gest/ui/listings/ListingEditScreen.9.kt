package it.selvitro.gest.ui.listings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

@Composable
private fun PercentRow(
    label: String,
    value: String,
    fieldLabel: String,
    onValueChange: (String) -> Unit,
) {
    val colors = GestTheme.colors
    // Rows stay at least 44dp tall even when their content is shorter.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The label's weight takes the leftover width, so the field and "%" keep their size at the
        // right edge.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = colors.textPrimary,
            style = GestType.body,
        )
        AmountField(value, fieldLabel, onValueChange)
        Text(
            text = "%",
            modifier = Modifier.padding(start = 6.dp),
            color = colors.signatureText,
            style = GestType.schedaValue(17.0),
        )
    }
}

@Composable
private fun StepButton(
    vector: ImageVector,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = GestTheme.colors
    // Clipping to CircleShape before clickable keeps the press ripple circular. A disabled button
    // shows only a hairline outline, while an enabled one gets a filled background.
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(CircleShape)
            .then(
                if (enabled) {
                    Modifier.background(GestColor.navyDepth)
                } else {
                    Modifier.border(GestBorder.hairline, colors.border, CircleShape)
                },
            )
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // The description sits on the Box's semantics, so the icon passes null to avoid being read
        // twice.
        Icon(
            imageVector = vector,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = if (enabled) colors.signature else colors.textTertiary,
        )
    }
}

/** Inline stepper with minus and plus buttons, kept within [range]. */
@Composable
private fun StepperRow(
    label: String,
    value: Int,
    range: IntRange,
    onValueChange: (Int) -> Unit,
) {
    val colors = GestTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = colors.textPrimary,
            style = GestType.body,
        )
        // Minus is disabled at range.first and plus at range.last, so a value that starts inside
        // range stays inside it. An out-of-range starting value is not clamped: with 1..10 and
        // value 12, minus yields 11.
        StepButton(
            vector = Icons.Outlined.Remove,
            description = "Meno",
            enabled = value > range.first,
            onClick = { onValueChange(value - 1) },
        )
        // The fixed 32dp width keeps both buttons still as the digit count changes, for example
        // from 9 to 10.
        Text(
            text = value.toString(),
            modifier = Modifier.width(32.dp),
            color = colors.ink,
            textAlign = TextAlign.Center,
            style = GestType.schedaValue(17.0),
        )
        StepButton(
            vector = Icons.Outlined.Add,
            description = "Più",
            enabled = value < range.last,
            onClick = { onValueChange(value + 1) },
        )
    }
}
