package it.selvitro.gest.ui.listings.importer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.components.GestAsyncPhoto
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

/**
 * Square tile for one photo: tappable unless already imported, with a scrim and a corner
 * badge that reflect its selected or already-imported state.
 */
@Composable
private fun PhotoTile(
    photo: ImportPhoto,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = GestTheme.colors
    val tileShape = RoundedCornerShape(10.dp)
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .clip(tileShape)
            .clickable(enabled = !photo.alreadyImported, onClick = onClick)
            .semantics(mergeDescendants = false) {
                // Already-imported is checked first, so a photo that is both imported and selected
                // is announced as already taken.
                contentDescription = if (photo.alreadyImported) {
                    "Foto già presa"
                } else if (selected) {
                    "Foto scelta"
                } else {
                    "Foto non scelta"
                }
                // Exposes the selection state to accessibility services as well as the spoken
                // description.
                this.selected = selected
            }
            .testTag("import-photo-${photo.key}"),
        contentAlignment = Alignment.TopStart,
    ) {
        // Box stacks children in declaration order, so the photo goes first and the scrims, label
        // and badge draw over it.
        GestAsyncPhoto(photo.url, Modifier.fillMaxSize())
        // selected → no scrim; not selected → 60% background scrim; already
        // imported → darker scrim with label "Già presa".
        if (!selected && !photo.alreadyImported) {
            // Skipped for imported photos, which get their own darker scrim below, so the two
            // scrims never stack.
            Box(
                Modifier.fillMaxSize().background(colors.background.copy(alpha = 0.6f)),
            )
        }
        if (photo.alreadyImported) {
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)),
            )
            Text(
                "Già presa",
                modifier = Modifier.align(Alignment.BottomStart).padding(6.dp),
                color = Color.White, style = GestType.caption,
            )
        }
        // Corner badge: filled with a check when selected or already imported.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(6.dp)
                .size(22.dp)
                .background(
                    if (selected || photo.alreadyImported) colors.signature
                    else Color.White.copy(alpha = 0.85f),
                    CircleShape,
                )
                .border(1.dp, Color.White, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (selected || photo.alreadyImported) {
                // The icon has no content description because the tile's own semantics already
                // state whether the photo is selected or taken.
                Icon(
                    Icons.Outlined.Check, null,
                    Modifier.size(14.dp), tint = Color.White,
                )
            }
        }
    }
}
