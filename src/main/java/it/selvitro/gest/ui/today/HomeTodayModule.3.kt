package it.selvitro.gest.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

/**
 * One tappable tile per tab. The tile is navy when selected; otherwise it takes the card colour
 * with a border-coloured hairline.
 */
@Composable
private fun TodayTabButton(
    tab: HomeTodayTab, count: String, isSelected: Boolean, onClick: () -> Unit, modifier: Modifier,
) {
    val colors = GestTheme.colors
    val shape = RoundedCornerShape(14.dp)
    // Clip comes before background and clickable, so the fill and the press ripple follow the 14dp
    // corners. Padding comes last, so the whole tile, at least 84dp tall, stays tappable.
    Column(
        modifier = modifier
            .heightIn(min = 84.dp)
            .clip(shape)
            .background(if (isSelected) colors.navy else colors.card)
            .border(GestBorder.hairline, if (isSelected) colors.navy else colors.border, shape)
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = true) {
                // Screen readers hear one merged node, e.g. "<label>: 3", plus the selected state,
                // instead of the separate icon and texts.
                contentDescription = "${tab.label}: $count"
                selected = isSelected
            }
            .testTag("home-today-tab-${tab.key}")
            .padding(vertical = GestSpacing.md),
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // getValue throws if tabIcons has no entry for this tab, so every HomeTodayTab needs an
        // icon.
        val icon = tabIcons.getValue(tab)
        // White keeps the icon readable on the navy selected fill.
        val tone = if (isSelected) Color.White else tab.tint
        // Null keeps the icon out of the merged description above.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = tone)
        Text(
            text = count,
            style = GestType.homeKPIValue(22.0),
            color = if (isSelected) Color.White else colors.ink,
            maxLines = 1,
            softWrap = false,
        )
        Text(
            text = tab.label,
            style = GestType.caption,
            color = if (isSelected) Color.White.copy(alpha = 0.85f) else colors.textSecondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun EmptyLine(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = GestSpacing.md),
        color = GestTheme.colors.textSecondary,
        style = GestType.body,
    )
}

@Composable
private fun CenteredSpinner() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = GestSpacing.lg),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            strokeWidth = 2.dp,
            color = GestTheme.colors.textSecondary,
        )
    }
}
