package it.selvitro.gest.ui.listings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestDepth
import it.selvitro.gest.ui.theme.gestPressable

/* ─── atoms ─────────────────────────────────────────────────────────── */

@Composable
private fun SheetField(
    value: String,
    placeholder: String,
    ctd: String,
    minLines: Int,
    // Without an explicit value the field is exactly minLines tall.
    maxLines: Int = minLines,
    onChange: (String) -> Unit,
) {
    val c = GestTheme.colors
    val shape = RoundedCornerShape(12.dp)
    // When maxLines is 1 the field switches to single-line mode, so Enter does not insert a line
    // break. Callers must keep minLines no greater than maxLines.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier
            .fillMaxWidth()
            .background(c.surfaceRaised, shape)
            .border(GestBorder.hairline, c.border, shape)
            .padding(GestSpacing.lg)
            .testTag(ctd),
        textStyle = GestType.body.copy(color = c.textPrimary),
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        singleLine = maxLines == 1,
        maxLines = maxLines,
        minLines = minLines,
        cursorBrush = SolidColor(c.ink),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // The placeholder shows only while the value is empty. It is drawn before inner()
                // so the cursor and typed text sit on top of it.
                if (value.isEmpty()) {
                    Text(placeholder, style = GestType.body, color = c.textTertiary)
                }
                inner()
            }
        },
    )
}

@Composable
private fun CircleButton(
    icon: ImageVector,
    contentDescription: String,
    ctd: String,
    onClick: () -> Unit,
) {
    val c = GestTheme.colors
    // 22.dp is half the 44.dp size, so it matches the circle's radius. The clip comes before the
    // background and border so the white fill stays round.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(44.dp)
            .gestDepth(22.dp)
            .clip(CircleShape)
            .background(Color.White)
            .border(GestBorder.hairline, c.goldEdge, CircleShape)
            .gestPressable(onClick = onClick)
            .semantics { this.contentDescription = contentDescription }
            .testTag(ctd),
    ) {
        // No description here, because the Box's semantics already carries one and a screen reader
        // would otherwise announce it twice.
        Icon(icon, null, tint = GestColor.light.navy, modifier = Modifier.size(19.dp))
    }
}
