package it.selvitro.gest.ui.listings.importer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

@Composable
internal fun Card(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val colors = GestTheme.colors
    val shape = RoundedCornerShape(GestRadius.lg)
    // Padding is applied after the border, so content is inset inside the outline.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.surfaceRaised, shape)
            .border(GestBorder.hairline, colors.border, shape)
            .padding(GestSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
    ) { content() }
}

@Composable
internal fun Pill(
    label: String,
    selected: Boolean,
    testTag: String,
    onClick: () -> Unit,
) {
    val colors = GestTheme.colors
    val type = GestType.footnoteMedium
    // Clip comes before background and clickable so both the fill and the ripple stay circular,
    // and padding comes last so the border and tap area include it. The selected flag is exposed
    // in semantics so tests and screen readers can read it.
    Text(
        text = label,
        style = type,
        color = if (selected) Color.White else colors.ink,
        modifier = Modifier
            .clip(CircleShape)
            .background(if (selected) colors.navy else androidx.compose.ui.graphics.Color.Transparent)
            .border(GestBorder.hairline, if (selected) colors.navy else colors.border, CircleShape)
            .clickable(onClick = onClick)
            .semantics { this.selected = selected }
            .testTag(testTag)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

@Composable
private fun PrimaryButton(
    label: String,
    enabled: Boolean,
    busy: Boolean,
    testTag: String,
    onClick: () -> Unit,
) {
    val colors = GestTheme.colors
    // While busy the button keeps the navy fill even if enabled is false, but clicks stay off
    // until busy clears, so a second tap during work does nothing.
    val active = enabled || busy
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(RoundedCornerShape(GestRadius.lg))
            .background(if (active) colors.navy else colors.textTertiary.copy(alpha = 0.5f))
            .clickable(enabled = enabled && !busy, onClick = onClick)
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
        ) {
            // The spinner sits left of the label in the same row, so the label stays visible while
            // busy.
            if (busy) CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
                color = androidx.compose.ui.graphics.Color.White,
            )
            Text(
                text = label,
                style = GestType.bodySemibold,
                color = androidx.compose.ui.graphics.Color.White,
            )
        }
    }
}
