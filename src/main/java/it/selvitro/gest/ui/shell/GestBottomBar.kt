/*
 * Draws a bottom tab bar: a rounded, shadowed body holding one equal-width cell for each GestTab
 * entry, with a single colored pill behind the cells that slides horizontally to the selected tab.
 * GestBottomBar derives the cell width from the measured inner width and places the pill by the
 * selected tab's ordinal, then lays a Row of TabItem cells over it. Each TabItem animates its own
 * icon and label colors from its selected flag. A tap runs haptic feedback and onSelect only when
 * shouldSwitchTab allows it, so the caller holds the selected tab and must pass the new value back
 * in.
 */
package it.selvitro.gest.ui.shell

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestMotion
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestShadow

/**
 * Pill fill used in place of colors.navy when the theme is dark.
 */
private val PillNavyDark = Color(0xFF243F6B)

@Composable
fun GestBottomBar(
    selected: GestTab,
    onSelect: (GestTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = GestTheme.colors
    val feedback = LocalHapticFeedback.current
    // The same shape feeds both clip and border below, so the hairline border follows the clipped
    // corners; the pill uses a smaller radius than the body.
    val bodyShape = RoundedCornerShape(24.dp)
    val pillShape = RoundedCornerShape(18.dp)
    // Fills with the screen background and applies navigationBarsPadding so the bar sits above the
    // system navigation bar.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.background)
            .navigationBarsPadding()
            .padding(start = GestSpacing.md, top = GestSpacing.sm, end = GestSpacing.md, bottom = GestSpacing.md),
    ) {
        // The shadow comes before clip in the chain so it is not cut off, and the trailing padding
        // shrinks the content constraints, so maxWidth is the width inside that padding.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .gestShadow(Color.Black.copy(alpha = .10f), 18.dp, 6.dp, 24.dp)
                .clip(bodyShape)
                .background(colors.surfaceRaised)
                .border(GestBorder.hairline, colors.border, bodyShape)
                .padding(GestSpacing.sm),
        ) {
            // Example: 340dp inner width and 5 entries gives 68dp cells, and a tab with ordinal 2
            // puts the pill at 136dp. Row cells use weight(1f), which yields the same widths, so
            // pill and cell line up.
            val itemWidth = maxWidth / GestTab.entries.size
            // Highlight pill slides under the selected tab
            val pillX by animateDpAsState(
                targetValue = itemWidth * selected.ordinal,
                animationSpec = GestMotion.state(),
                label = "tabPill",
            )
            // Declared before the Row so it is drawn underneath the tab cells; its 58dp height
            // matches the Row.
            Box(
                modifier = Modifier
                    .offset(x = pillX)
                    .width(itemWidth)
                    .height(58.dp)
                    .background(if (colors.isDark) PillNavyDark else colors.navy, pillShape),
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Entry order sets both the left-to-right cell order and the ordinal used for the
                // pill offset.
                GestTab.entries.forEach { tab ->
                    val active = tab == selected
                    TabItem(
                        tab = tab,
                        selected = active,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            if (shouldSwitchTab(selected, tab)) {
                                // Feedback fires before the caller is notified of the new tab.
                                feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                onSelect(tab)
                            }
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun TabItem(
    tab: GestTab,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = GestTheme.colors
    val iconTint by animateColorAsState(
        targetValue = if (selected) colors.signature else colors.ink,
        animationSpec = GestMotion.state(),
        label = "tabIcon",
    )
    // Label turns white when selected, to read against the pill behind it.
    val textTint by animateColorAsState(
        targetValue = if (selected) Color.White else colors.ink,
        animationSpec = GestMotion.state(),
        label = "tabText",
    )
    // Remembered so the source survives recomposition; with indication null there is no ripple,
    // and the sliding pill is the only press feedback.
    val interaction = remember { MutableInteractionSource() }
    Column(
        modifier = modifier
            .fillMaxHeight()
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .clearAndSetSemantics {
                contentDescription = tab.label
                // Qualified with this because the selected parameter shadows the semantics
                // property.
                this.selected = selected
                role = Role.Tab
            },
        verticalArrangement = Arrangement.spacedBy(GestSpacing.xs, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Fixed 24dp box around the 22dp icon keeps icon and label at the same height in every
        // cell.
        Box(
            modifier = Modifier.height(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = tab.icon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = iconTint,
            )
        }
        // Single line, no wrapping and clip overflow, so a long label is cut at the cell edge
        // instead of making the cell taller.
        Text(
            text = tab.label,
            modifier = Modifier.padding(horizontal = GestSpacing.xxs),
            color = textTint,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1,
            style = GestType.caption,
        )
    }
}
