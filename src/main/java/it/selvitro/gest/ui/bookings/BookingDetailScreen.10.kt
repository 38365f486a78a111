package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestPressable

// Outlined button in the cancelled-status colour with a close icon badge.
@Composable
private fun DestructiveCta(text: String, enabled: Boolean, onClick: () -> Unit) {
    // One shape is shared by the clip and the border so their corners line up.
    val shape = RoundedCornerShape(GestRadius.lg)
    // Modifier order matters here. The clip comes before the pressable, so anything it draws stays
    // inside the rounded shape. Padding comes after it, so the padded edges also respond to taps.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp)
            .clip(shape)
            .border(1.dp, GestColor.statusCancelled.copy(alpha = 0.6f), shape)
            .gestPressable(enabled = enabled, onClick = onClick)
            .padding(horizontal = GestSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.lg),
    ) {
        Box(
            Modifier.size(30.dp)
                .background(GestColor.statusCancelled.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Null content description because the icon is decorative and the label already names
            // the action.
            Icon(Icons.Outlined.Close, null, Modifier.size(14.dp), tint = GestColor.statusCancelled)
        }
        // One line keeps the row near its 52dp minimum height.
        Text(
            text,
            color = GestColor.statusCancelled,
            maxLines = 1,
            style  = GestType.bodySemibold,
        )
    }
}
