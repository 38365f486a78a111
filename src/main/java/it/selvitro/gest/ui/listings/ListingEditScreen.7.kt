package it.selvitro.gest.ui.listings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestDepth

// A collapsible section card: a clickable header row with a rotating chevron and an animated body.
@Composable
private fun CollapsibleCard(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = GestTheme.colors
    // Keyed by title, so a card whose title changes starts collapsed again; otherwise the open
    // state survives recreation. Every card starts collapsed.
    var expanded by rememberSaveable(title) { mutableStateOf(false) }
    // At 180 degrees the downward chevron points up while the card is open.
    val arrowRotation by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        label = "chevron",
    )
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .gestDepth(16.dp)
                .background(colors.surfaceRaised, RoundedCornerShape(16.dp))
                .border(GestBorder.hairline, colors.border, RoundedCornerShape(16.dp))
                .padding(GestSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
    ) {
        // Only the header toggles, so taps inside the body never collapse the card. The test tag
        // is unique only while titles are unique.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable { expanded = !expanded }
                    .semantics {
                        contentDescription = "Sezione $title"
                        // Screen readers hear this open or closed state, since the chevron itself
                        // is silent.
                        stateDescription = if (expanded) "aperta" else "chiusa"
                    }.testTag("listing-section-$title"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title.uppercase(),
                style = GestType.kicker.copy(letterSpacing = 1.6.sp),
                color = colors.signatureText,
                modifier = Modifier.weight(1f),
            )
            // No description here because the header row already announces the section and its
            // open state.
            Icon(
                imageVector = Icons.Outlined.KeyboardArrowDown,
                contentDescription = null,
                tint = colors.ink,
                modifier = Modifier.size(20.dp).rotate(arrowRotation),
            )
        }
        // The body leaves composition once the exit animation ends, so state kept inside content
        // is lost on each collapse.
        AnimatedVisibility(visible = expanded) {
            // Supplies the ColumnScope that content needs, with the same spacing as the outer
            // column.
            Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
                content()
            }
        }
    }
}

// A thin hairline separator in a translucent border color.
@Composable
private fun Divider() {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(GestBorder.hairline)
                .background(GestTheme.colors.border.copy(alpha = 0.75f)),
    )
}
