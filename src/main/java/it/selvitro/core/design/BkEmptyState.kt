/*
 * Draws the placeholder shown in place of an empty list: a faint icon above a bold title and a
 * muted, centred message, stacked and centred horizontally.
 */
package it.selvitro.core.design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Centred icon, [title] and [message] for a list with nothing to show. */
@Composable
fun BkEmptyState(icon: ImageVector, title: String, modifier: Modifier = Modifier, message: String) {
    // The caller's modifier is extended, not replaced, so it can add padding or weight while the
    // column still fills the width; because it sits before message, callers that omit it must pass
    // message by name.
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The icon is decorative, with no content description; the title and message carry the
        // meaning for screen readers.
        Icon(icon, contentDescription = null, tint = BkColor.faint, modifier = Modifier.size(32.dp))
        Text(title, style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold))
        Text(message, style = TextStyle(color = BkColor.muted, fontSize = 13.sp, textAlign = TextAlign.Center))
    }
}
