package it.selvitro.gest.ui.listings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestPressable

@Composable
private fun LabeledField(
    label: String?,
    value: String,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    onValueChange: (String) -> Unit,
) {
    val c = GestTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A null label leaves out the caption entirely, so the field has no empty gap above it.
        label?.let { Text(it, color = c.textSecondary, style = GestType.caption) }
        // Only plain text gets sentence capitalization; any other keyboard type, such as numbers
        // or email, gets none, so values are not capitalized automatically.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = GestType.body.copy(color = c.textPrimary),
            cursorBrush = SolidColor(c.ink),
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType,
                capitalization = if (keyboardType == KeyboardType.Text)
                    KeyboardCapitalization.Sentences else KeyboardCapitalization.None,
            ),
            modifier = Modifier
                .fillMaxWidth()
                .background(c.surfaceRaised, RoundedCornerShape(10.dp))
                .border(GestBorder.hairline, c.border, RoundedCornerShape(10.dp))
                .padding(10.dp),
            decorationBox = { inner ->
                // Placeholder shown underneath the field while it is empty
                Box {
                    if (value.isEmpty()) {
                        Text(placeholder, color = c.textTertiary, style = GestType.body)
                    }
                    // The inner field is drawn after the placeholder, so the cursor and typed text
                    // sit on top of it.
                    inner()
                }
            },
        )
    }
}

@Composable
private fun ImportAction(onClick: () -> Unit) {
    val c = GestTheme.colors
    // The shape is held once so the clip and the border share the same corners.
    val shape = RoundedCornerShape(GestRadius.xl)
    // Clipping comes before the background and the press handling, so both follow the rounded
    // shape. Padding comes last, so the whole row, padding included, responds to a press.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .clip(shape)
            .background(c.surfaceRaised)
            .border(GestBorder.hairline, c.border, shape)
            .gestPressable(onClick = onClick)
            .testTag("listing-edit-import")
            .padding(horizontal = GestSpacing.xl, vertical = 0.dp),
    ) {
        // The icon has no description because the text beside it already names the action.
        Icon(
            Icons.Outlined.Sync,
            contentDescription = null,
            tint = c.ink,
            modifier = Modifier.size(18.dp),
        )
        Text(
            "Aggiorna da Airbnb / Booking",
            color = c.ink,
            style = GestType.bodyMedium,
            modifier = Modifier.weight(1f),
        )
    }
}
