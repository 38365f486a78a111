package it.selvitro.gest.ui.channels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import it.selvitro.gest.data.model.SyncActivityRowDTO
import it.selvitro.gest.ui.components.ChannelSyncOutcome
import it.selvitro.gest.ui.components.platformLabel
import it.selvitro.gest.ui.components.relativeTimeLabel
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

/** Compact row showing one recent sync activity entry. */
@Composable
private fun ActivityCompactRow(
    dto: SyncActivityRowDTO,
    modifier: Modifier,
) {
    // Parsed once so the icon tint and the verb below always describe the same outcome.
    val outcome = ChannelSyncOutcome.fromRaw(dto.outcome)
    val colors = GestTheme.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = GestSpacing.xl, vertical = GestSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.lg),
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .background(GestColor.navyDepth, CircleShape)
                .border(GestBorder.hairline, colors.goldEdge, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // A null description leaves the icon out of accessibility output; the text row carries
            // the meaning.
            Icon(
                imageVector = Icons.Outlined.Sync,
                contentDescription = null,
                tint = outcomeColorOnNavy(outcome),
                modifier = Modifier.size(15.dp),
            )
        }
        // Weight 1 takes all width left after the badge and arrow, keeping the arrow pinned to the
        // end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = buildAnnotatedString {
                    // Only the title gets the ink colour and headline weight; the platform and
                    // verb keep the subtitle style.
                    withStyle(
                        SpanStyle(
                            color = colors.ink,
                            fontWeight = GestType.headline.fontWeight,
                        ),
                    ) {
                        append(dto.propertyTitle)
                    }
                    // One line with end ellipsis, so a long title pushes the platform and verb out
                    // of view before anything else is cut.
                    append(" – ${platformLabel(dto.platform)} ${activityVerb(outcome)}")
                },
                style = GestType.listingCardSubtitle,
                color = colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = relativeTimeLabel(dto.createdAt),
                style = GestType.footnote,
                color = colors.textSecondary,
                maxLines = 1,
            )
        }
        // Also decorative; tapping is handled through the caller's modifier.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = colors.ink,
            modifier = Modifier.size(16.dp),
        )
    }
}
