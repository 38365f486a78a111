/*
 * Draws a full-width, rounded, signature-colored press target whose only effect is to write a
 * fresh ConnectPreset into state the caller owns, so whoever reads that state can react to it. The
 * white icon and label sit centered together on the fill.
 */
package it.selvitro.gest.ui.channels

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestDepth
import it.selvitro.gest.ui.theme.gestPressable

/**
 * The "Collega canale" button; pressing it sets an empty connect preset.
 * Defined on LazyItemScope so it can only be invoked inside a lazy list item. Each press
 * stores a new all-null preset, so the connect flow opens with nothing prefilled.
 */
@Composable
internal fun LazyItemScope.ConnectButtonItem(connectPreset: MutableState<ConnectPreset?>) {
        // Order matters here: padding comes first, so the insets stay outside the colored,
        // pressable area, and clip comes before background, so the fill takes the 16dp rounded
        // shape. The test tag lets UI tests find the button.
        Row(
            Modifier
                .padding(start = GestSpacing.xl, top = GestSpacing.xxl, end = GestSpacing.xl)
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .gestDepth(16.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(GestTheme.colors.signature)
                .gestPressable { connectPreset.value = ConnectPreset(null, null, null, null) }
                .testTag("channels-connect-button"),
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.md, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The null content description leaves the label beside the icon as the only accessible
            // text.
            Icon(Icons.Outlined.AddCircleOutline, null, Modifier.size(19.dp), tint = Color.White)
            Text("Collega canale", style = GestType.headline, color = Color.White)
        }
}
