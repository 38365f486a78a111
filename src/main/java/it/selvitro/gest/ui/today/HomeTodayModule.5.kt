package it.selvitro.gest.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Contrast
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestTheme

// Circular action button; shows a spinner instead of the icon while loading.
@Composable
private fun ActionCircle(
    icon: ImageVector,
    description: String,
    testTag: String,
    loading: Boolean,
    onClick: () -> Unit,
) {
    val colors = GestTheme.colors
    // Clip comes before background and clickable so both the fill and the touch ripple stay inside
    // the circle; clicks are disabled while loading to block repeat taps.
    Box(
        modifier =
            Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(colors.card)
                .border(GestBorder.hairline, colors.border, CircleShape)
                .clickable(enabled = !loading, onClick = onClick)
                .semantics { contentDescription = description }
                .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = colors.textSecondary, strokeWidth = 2.dp)
        } else {
            // The description is null because the Box's semantics already carry it, so screen
            // readers announce the button once rather than twice.
            Icon(icon, null, modifier = Modifier.size(16.dp), tint = colors.ink)
        }
    }
}

/**
 * Only "fatta" and "in_corso" are matched exactly; any other value, including empty or differently
 * cased strings, shows the unchecked outline.
 */
fun cleaningIcon(status: String): ImageVector =
    when (status) {
        "fatta" -> Icons.Filled.CheckCircle
        "in_corso" -> Icons.Filled.Contrast
        else -> Icons.Outlined.RadioButtonUnchecked
    }
