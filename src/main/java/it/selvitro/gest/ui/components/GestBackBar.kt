/*
 * Draws a single-row header: a circular tappable back button that calls onBack, a one-line title
 * and caller-supplied trailing content. It keeps no state, so each tap goes straight to the
 * callback.
 */
package it.selvitro.gest.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

/**
 * Barra con pulsante indietro circolare a sinistra, titolo su una riga e contenuto aggiuntivo a destra.
 */
@Composable
fun GestBackBar(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    title: String = "",
    content: @Composable () -> Unit = {},
) {
    val c = GestTheme.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = GestSpacing.sm, vertical = GestSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.xs),
    ) {
        // Clipping before clickable keeps the ripple inside the 40dp circle, and the "back" test
        // tag lets UI tests find the button.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .clickable(onClick = onBack)
                .testTag("back"),
            contentAlignment = Alignment.Center,
        ) {
            // AutoMirrored flips the arrow in right-to-left layouts, and the description labels it
            // for screen readers.
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Indietro",
                tint = c.ink,
                modifier = Modifier.size(22.dp),
            )
        }
        // weight(1f) gives the title the width left over once the button and content are measured.
        // A long title is cut with an ellipsis, and even an empty title still fills that space, so
        // the trailing content stays at the right edge.
        Text(
            text = title,
            style = GestType.headline,
            color = c.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // Anything emitted here becomes a Row child, laid out side by side with the same xs gap.
        content()
    }
}
