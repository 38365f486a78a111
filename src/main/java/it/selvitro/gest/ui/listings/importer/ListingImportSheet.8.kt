package it.selvitro.gest.ui.listings.importer

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

// Full-width button with an ink outline and a centred label.
@Composable
private fun OutlineButton(label: String, testTag: String, onClick: () -> Unit) {
    // The clip comes before clickable so the press ripple stays inside the rounded corners, and
    // the border reuses the same shape to match. heightIn keeps at least 44dp of height for
    // tapping.
    val c = GestTheme.colors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(GestRadius.lg))
            .border(1.dp, c.ink, RoundedCornerShape(GestRadius.lg))
            .clickable(onClick = onClick)
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        // The label uses the same ink colour as the outline.
        Text(label, style = GestType.bodyMedium, color = c.ink)
    }
}
