/*
 * Draws a full-width warning row with an icon and the current error message, both tinted with
 * statusCancelled over a faint fill of that same color. The extension receiver limits calls to
 * AnimatedVisibility content, although the body never uses the scope. Because errorState is read
 * during composition, a new message recomposes the text in place.
 */
package it.selvitro.gest.ui.org

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestType

/** Inline error banner. */
@Composable
internal fun AnimatedVisibilityScope.CreateOrgErrorBanner(errorState: MutableState<String?>) {
    // The background comes before padding, so the lg padding sits inside the rounded tinted shape.
    // The 0.08 alpha keeps the fill faint behind the full-strength text.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(
                    GestColor.statusCancelled.copy(alpha = 0.08f),
                    RoundedCornerShape(GestRadius.badge),
                ).padding(GestSpacing.lg),
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon has no content description because the text beside it carries the message.
        Icon(
            imageVector = Icons.Filled.Warning,
            contentDescription = null,
            tint = GestColor.statusCancelled,
            modifier = Modifier.size(14.dp),
        )
        // If errorState turns null while the banner is still visible, for example during an exit
        // animation, it draws empty text instead of failing.
        Text(
            text = errorState.value.orEmpty(),
            style = GestType.footnote,
            color = GestColor.statusCancelled,
        )
    }
}
