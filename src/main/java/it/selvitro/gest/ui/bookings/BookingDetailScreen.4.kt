package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.gest.ui.components.GestFitText
import it.selvitro.gest.ui.components.formatShortDate
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestDepth

// Column with an uppercase label, the weekday of the date and the short date itself.
@Composable
private fun DateColumn(
    label: String,
    date: String,
    modifier: Modifier,
) {
    val colors = GestTheme.colors
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(GestSpacing.xxs),
    ) {
        Text(
            text = label.uppercase(),
            style = GestType.captionSemibold.copy(letterSpacing = 0.8.sp),
            color = colors.textSecondary,
        )
        Text(
            text = weekdayLabel(date),
            style = GestType.footnote,
            color = colors.textTertiary,
        )
        // The date shrinks to fit the column width but never below 0.6 of its style size.
        GestFitText(
            text = formatShortDate(date),
            style = GestType.schedaValue(20.0),
            color = colors.textPrimary,
            minScale = 0.6f,
        )
    }
}

// Raised card with an icon badge and an uppercase title above its content.
@Composable
private fun SectionCard(
    icon: ImageVector,
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = GestTheme.colors
    val shape = RoundedCornerShape(GestRadius.xl)
    // Modifier order matters: background and border share one shape so the fill and outline
    // corners match, and padding comes last so content sits inside the border instead of pushing
    // it outward.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .gestDepth(GestRadius.xl)
            .background(colors.surfaceRaised, shape)
            .border(GestBorder.hairline, colors.border, shape)
            .padding(GestSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.lg),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
        ) {
            // 28.dp circle around a 14.dp icon leaves 7.dp on each side.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .background(GestColor.navyDepth, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The null contentDescription leaves the badge icon unannounced, since the title
                // next to it carries the meaning.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = colors.signature,
                    modifier = Modifier.size(14.dp),
                )
            }
            // One line only, so a long title never pushes the header row taller.
            Text(
                text = title.uppercase(),
                color = colors.textSecondary,
                style = GestType.captionSemibold.copy(letterSpacing = 0.6.sp),
                maxLines = 1,
            )
        }
        // Content runs in the outer Column's scope, so it is spaced GestSpacing.lg below the
        // header row, and its own children get the same spacing.
        content()
    }
}
