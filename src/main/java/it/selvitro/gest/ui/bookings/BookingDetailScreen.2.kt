package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.gest.ui.components.GestFitText
import it.selvitro.gest.ui.components.statusLabel
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestDepth

// Hero header of the booking detail screen: a navy band with a kicker line,
// an optional title and an optional status chip.
@Composable
private fun DetailHero(
    kicker: String,
    title: String? = null,
    status: String? = null,
) {
    val c = GestTheme.colors
    // Order matters: clip comes before background so the navy fill takes the rounded bottom
    // corners, and statusBarsPadding comes after background so the band paints behind the status
    // bar while the text starts below it. Bottom padding grows when a title is shown.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .gestDepth(24.dp, true)
            .clip(RoundedCornerShape(bottomStart = 24.dp, bottomEnd = 24.dp))
            .background(GestColor.navyDepth)
            .statusBarsPadding()
            .padding(start = GestSpacing.xl, top = 44.dp + GestSpacing.sm, end = GestSpacing.xl, bottom = if (title == null) GestSpacing.xl else GestSpacing.xxl + GestSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
    ) {
        GestFitText(
            kicker.uppercase(),
            style = GestType.kicker.copy(letterSpacing = 1.6.sp),
            color = c.signature,
            minScale = 0.7f,
        )
        if (title != null) {
            // The test tag exists only when a title is given, so UI tests find it only in that
            // case.
            GestFitText(
                title,
                style = GestType.pageTitle,
                color = Color.White,
                modifier = Modifier.testTag("booking-detail-title"),
                minScale = 0.5f,
            )
        }
        // With a null status the chip is left out entirely and no space is kept for it.
        if (status != null) {
            Row(
                modifier = Modifier
                    .padding(top = GestSpacing.xs)
                    .background(Color.White.copy(alpha = 0.12f), CircleShape)
                    .border(GestBorder.hairline, Color.White.copy(alpha = 0.18f), CircleShape)
                    .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
            ) {
                // The dot colour is keyed on the raw status value, while the text beside it shows
                // the statusLabel form.
                Box(Modifier.size(8.dp).background(GestColor.status(status), CircleShape))
                // maxLines = 1 keeps the chip a single pill-shaped line even for long labels.
                Text(statusLabel(status).uppercase(), color = Color.White, maxLines = 1, style = GestType.micro.copy(letterSpacing = 0.6.sp))
            }
        }
    }
}
