package it.selvitro.gest.ui.listings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

/**
 * Stateless field: the caller owns the text and must feed each change back through onValueChange,
 * or typing has no effect.
 */
@Composable
private fun MonthDayField(value: String, description: String, onValueChange: (String) -> Unit) {
    val c = GestTheme.colors
    // Invalid text is still accepted and passed up; it only thickens the border to 1.5dp in the
    // cancelled color.
    val failed = !isValidMonthDayText(value)
    BasicTextField(
        value = value,
        // Input is capped at the length of "MM-GG".
        onValueChange = { onValueChange(it.take(5)) },
        singleLine = true,
        textStyle = GestType.body.copy(
            color = c.textPrimary, fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center
        ),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        cursorBrush = SolidColor(c.ink),
        modifier = Modifier
            .width(74.dp)
            .background(c.background, RoundedCornerShape(8.dp))
            .border(
                if (failed) 1.5.dp else GestBorder.hairline,
                if (failed) GestColor.statusCancelled else c.border,
                RoundedCornerShape(8.dp)
            )
            .semantics { contentDescription = description }
            .padding(vertical = 8.dp),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.Center) {
                // Drawn before inner() so the typed text and cursor sit on top of the hint, which
                // only shows while the value is empty.
                if (value.isEmpty()) Text("MM-GG", color = c.textTertiary, style = GestType.body)
                inner()
            }
        },
    )
}

@Composable
private fun PillButton(label: String, onClick: () -> Unit) {
    val colors = GestTheme.colors
    // Clip comes before clickable so the ripple stays inside the pill, and padding comes after so
    // the whole padded area responds to taps.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .border(1.dp, colors.navy.copy(alpha = 0.5f), CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No description, because the label text already names the action.
        Icon(
            Icons.Outlined.Add,
            contentDescription = null,
            tint = colors.ink,
            modifier = Modifier.size(14.dp),
        )
        Text(label, style = GestType.footnoteMedium, color = colors.ink)
    }
}
