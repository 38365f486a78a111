/*
 * Shared card-like building blocks for list screens: a padded card shell, a tappable card, icon
 * tiles, a page hero, an empty-list card, notices, a severity callout, an add button and a navy
 * back band. GestCard wraps GestRowCard, and GestPageHero places a GestIconChip beside a kicker
 * label and a title, so a change to the shell or padding in GestRowCard reaches every card built
 * on it. Colors are read from GestTheme.colors at composition, and spacing and radii come from the
 * theme objects, so none of these composables hold state of their own.
 */
package it.selvitro.gest.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestTone
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestPressable

/** List row card: the card shell with inner padding; the caller places it in the list. */
@Composable
fun GestRowCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters here: the caller's modifier applies first, then full width, then the
    // shell, then the inner padding. The padding therefore sits inside the shell, and any padding
    // the caller adds sits outside it.
    Column(modifier.fillMaxWidth().gestCardShell().padding(GestSpacing.lg), content = content)
}

/** [GestRowCard] that answers a tap when [onClick] is given. */
@Composable
fun GestCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes first and the pressable modifier is chained after it. With a
    // null onClick an empty Modifier is chained instead, so no tap handling is added at all.
    GestRowCard(modifier.then(if (onClick != null) Modifier.gestPressable(onClick = onClick) else Modifier), content)
}

/** Icon on a soft signature tile. */
@Composable
fun GestIconChip(icon: ImageVector, modifier: Modifier = Modifier) {
    val colors = GestTheme.colors
    // The tile is fixed at 36 dp with an 18 dp glyph, and its fill is the signature color at 14%
    // alpha, so the glyph drawn in signatureText stands out against it.
    Box(
        modifier.size(36.dp).background(colors.signature.copy(alpha = 0.14f), RoundedCornerShape(GestRadius.badge)),
        contentAlignment = Alignment.Center,
    ) {
        // contentDescription is null, so accessibility services skip the icon and the meaning has
        // to come from the text beside it.
        Icon(icon, contentDescription = null, tint = colors.signatureText, modifier = Modifier.size(18.dp))
    }
}

/** Page opening: icon tile, kicker [eyebrow] and large [title]. */
@Composable
fun GestPageHero(eyebrow: String, title: String, icon: ImageVector) {
    // The side padding is xl, the same as GestEmptyCard's, and the bottom padding is smaller than
    // the top. The spacedBy gap separates the tile from the text column.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = GestSpacing.xl, top = GestSpacing.lg, end = GestSpacing.xl, bottom = GestSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GestIconChip(icon)
        Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.xs)) {
            GestKickerLabel(eyebrow)
            // maxLines = 1 cuts off a long title instead of letting it wrap onto a second line.
            Text(title, color = GestTheme.colors.textPrimary, style = GestType.pageTitle, maxLines = 1)
        }
    }
}

/** Empty-list card, inset from the screen edges like a list row. */
@Composable
fun GestEmptyCard(icon: ImageVector, title: String, message: String) {
    val colors = GestTheme.colors
    // Padding is applied twice. The first pass insets the shell from the screen sides and top, and
    // the second pads the content inside the shell; swapping them would move the margin inside the
    // card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = GestSpacing.xl, top = GestSpacing.lg, end = GestSpacing.xl)
            .gestCardShell()
            .padding(GestSpacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
    ) {
        Icon(icon, contentDescription = null, tint = colors.textTertiary, modifier = Modifier.size(28.dp))
        Text(title, color = colors.textPrimary, style = GestType.headline, textAlign = TextAlign.Center)
        Text(message, color = colors.textSecondary, style = GestType.footnote, textAlign = TextAlign.Center)
    }
}

/** Inline notice: [tint] colors the icon and a faint fill behind the row. */
@Composable
fun GestNoticeRow(icon: ImageVector, text: String, tint: Color) {
    // The tint is used twice: at full strength on the icon and at 10% alpha on the rounded
    // background. The text keeps the secondary color whatever the tint is.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(tint.copy(alpha = 0.1f), RoundedCornerShape(GestRadius.md))
            .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(14.dp))
        // weight(1f) gives the text the remaining width so it wraps there, while the icon keeps
        // its 14 dp size.
        Text(text, color = GestTheme.colors.textSecondary, style = GestType.caption, modifier = Modifier.weight(1f))
    }
}

/** Outlined box with a title in the [severity] color and its message. */
@Composable
fun GestStatusCallout(title: String, message: String, severity: GestTone) {
    val colors = GestTheme.colors
    // Because this when is used as an expression, it must cover every GestTone value to compile,
    // so a new tone needs its color added here.
    val tone = when (severity) {
        GestTone.Danger -> colors.danger
    }
    val shape = RoundedCornerShape(GestRadius.md)
    // Fill and border use the same shape, so the 8% wash and the 35% outline share the same
    // rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(tone.copy(alpha = 0.08f), shape)
            .border(GestBorder.hairline, tone.copy(alpha = 0.35f), shape)
            .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.md),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.xxs),
    ) {
        Text(title, color = tone, style = GestType.footnoteMedium)
        Text(message, color = colors.textSecondary, style = GestType.caption)
    }
}

/** [GestFab] with a test tag. */
@Composable
fun GestAddFab(contentDescription: String, testTag: String, onClick: () -> Unit) {
    // The test tag goes on the modifier handed to GestFab, so tests locate the button by testTag.
    GestFab(onClick = onClick, contentDescription = contentDescription, modifier = Modifier.testTag(testTag))
}

/** Navy band under the status bar with a white back button. */
@Composable
fun GestNavyBackBar(onBack: () -> Unit) {
    // statusBarsPadding comes after background and before height, so the navy fill covers the
    // status bar inset and the 44 dp bar is measured below it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(GestTheme.colors.navy)
            .statusBarsPadding()
            .height(44.dp)
            .padding(horizontal = GestSpacing.sm),
        contentAlignment = Alignment.CenterStart,
    ) {
        GestBackCircle(onBack, GestTheme.colors.textOnNavy)
    }
}
