package it.selvitro.gest.ui.listings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme

// A removable group: a row with the caller's content on the left and a close
// icon on the right.

@Composable
private fun RemovableGroup(
    contentDescription: String,
    onRemove: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = GestTheme.colors
    // Top alignment keeps the close icon beside the first line when the content grows tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.background, RoundedCornerShape(12.dp))
            .padding(GestSpacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        // The weight gives the content only the width the icon leaves, so long content can't push
        // the icon out of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
            content = content,
        )
        // Order matters: clip comes before clickable so the ripple stays circular, and padding
        // comes after it so the whole 30dp circle is tappable while the glyph draws at 18dp (30 -
        // 2×6).
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = contentDescription,
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .clickable(onClick = onRemove)
                .padding(6.dp),
            tint = colors.textSecondary,
        )
    }
}
