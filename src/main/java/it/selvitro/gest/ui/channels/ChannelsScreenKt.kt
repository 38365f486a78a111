package it.selvitro.gest.ui.channels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import it.selvitro.gest.data.model.SyncActivityRowDTO
import it.selvitro.gest.ui.components.ChannelSyncOutcome
import it.selvitro.gest.ui.components.GestDivider
import it.selvitro.gest.ui.components.GestKickerLabel
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.gestDepth

@Composable
private fun ActivitySection(list: List<SyncActivityRowDTO>, onClick: () -> Unit) {
    val colors = GestTheme.colors
    val shape = RoundedCornerShape(GestRadius.lg)
    Column {
        GestKickerLabel(
            "Attività",
            modifier = Modifier.padding(
                start = GestSpacing.xl,
                top = GestSpacing.xxl,
                end = GestSpacing.xl,
                bottom = GestSpacing.sm,
            ),
        )
        // Clip comes before background so the fill follows the rounded shape, and the border
        // reuses that same shape.
        Column(
            modifier = Modifier
                .padding(horizontal = GestSpacing.xl)
                .fillMaxWidth()
                .gestDepth(GestRadius.lg)
                .clip(shape)
                .background(colors.surfaceRaised)
                .border(GestBorder.hairline, colors.border, shape),
        ) {
            // Dividers go only between rows, so three rows get two dividers. An empty list still
            // shows the label and an empty card.
            list.forEachIndexed { index, dto ->
                if (index > 0) {
                    GestDivider(modifier = Modifier.padding(horizontal = GestSpacing.xl))
                }
                // Every row calls the same onClick with no row data. The first row keeps the fixed
                // tag "channels-activity-link" and later rows are tagged by index, so UI tests
                // that look up those tags depend on this order.
                ActivityCompactRow(
                    dto = dto,
                    modifier =
                        Modifier
                            .clickable(onClick = onClick)
                            .testTag(if (index == 0) "channels-activity-link" else "channels-activity-row-$index"),
                )
            }
        }
    }
}

/**
 * The when has no else branch, so adding an outcome case will not compile until it gets a color
 * here.
 */
fun outcomeColorOnNavy(o: ChannelSyncOutcome): Color = when (o) {
    ChannelSyncOutcome.Ok -> GestColor.positiveOnNavy
    ChannelSyncOutcome.Warn -> GestColor.statusPending
    ChannelSyncOutcome.Error -> GestColor.negativeOnNavy
}
