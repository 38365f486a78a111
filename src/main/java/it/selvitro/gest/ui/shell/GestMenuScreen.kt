/*
 * Builds the menu screen as one scrolling column: a title, one tappable row per entry from
 * menuEntries(false), then a card that switches the appearance mode. Rows send taps back through
 * onOpen, so navigation is left to the caller. The appearance card reads
 * GestAppearanceStore.current and writes the chosen mode through GestAppearanceStore.set, using
 * the composition's context. Test tags for rows and segments are built from each item's key.
 */
package it.selvitro.gest.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import it.selvitro.gest.R
import it.selvitro.gest.ui.theme.GestAppearance
import it.selvitro.gest.ui.theme.GestAppearanceStore
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestDepth
import it.selvitro.gest.ui.theme.gestPressable

/**
 * Holds no state of its own; each row's tap calls onOpen with that row's MenuEntry.
 */
@Composable
fun GestMenuScreen(onOpen: (MenuEntry) -> Unit) {
    val colors = GestTheme.colors
    // The background comes before verticalScroll, so it fills the whole viewport. The status-bar
    // inset and bottom padding come after it, so they scroll with the content instead of staying
    // fixed.
    Column(
        Modifier
            .fillMaxSize()
            .background(colors.background)
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .padding(bottom = GestSpacing.xxl)
    ) {
        Text(
            stringResource(R.string.menu_title),
            color = colors.textPrimary,
            style = GestType.pageTitle,
            modifier = Modifier.padding(
                start = GestSpacing.xl,
                end = GestSpacing.xl,
                top = GestSpacing.lg,
                bottom = GestSpacing.md,
            ),
        )
        // Ritmo uniforme: righe e scheda tema separate da GestSpacing.md.
        Column(
            Modifier.padding(start = GestSpacing.xl, top = GestSpacing.md, end = GestSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.md),
        ) {
            // Rows keep the order menuEntries returns. The appearance card always comes after the
            // last row, with the same md gap.
            menuEntries(false).forEach { MenuRow(it) { onOpen(it) } }
            AppearanceCard()
        }
    }
}

/**
 * The row chain applies gestPressable before the background and padding, so the whole rounded
 * area, padding included, takes the tap. The test tag is "menu-" followed by the entry key.
 */
@Composable
private fun MenuRow(entry: MenuEntry, onClick: () -> Unit) {
    val colors = GestTheme.colors
    val shape = RoundedCornerShape(GestRadius.lg)
    Row(
        Modifier
            .fillMaxWidth()
            .gestPressable(onClick = onClick)
            .gestDepth(GestRadius.lg)
            .background(colors.surfaceRaised, shape)
            .border(GestBorder.hairline, colors.border, shape)
            .padding(GestSpacing.lg)
            .testTag("menu-${entry.key}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.lg),
    ) {
        // A fixed 38dp navy circle holds an 18dp icon. The icon has no content description, so the
        // title is the row's readable label.
        Box(
            Modifier
                .size(38.dp)
                .background(GestColor.navyDepth, CircleShape),
            contentAlignment = Alignment.Center,
        ) { Icon(entry.icon, null, tint = colors.signature, modifier = Modifier.size(18.dp)) }

        // weight(1f) gives the title the width left after the badge and chevron, so the chevron
        // stays at the end. Long titles are cut to one line with an ellipsis.
        Text(
            entry.title,
            color = colors.textPrimary,
            style = GestType.calloutSemibold,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Adds md on top of the row's lg arrangement gap, widening the space before the chevron.
        Spacer(Modifier.width(GestSpacing.md))
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            null,
            tint = colors.textTertiary,
            modifier = Modifier.size(18.dp),
        )
    }
}

/** Selettore dell'aspetto nel corpo del Menu. */
@Composable
private fun AppearanceCard() {
    val colors = GestTheme.colors
    // Captured here because GestAppearanceStore.set needs a Context inside the click lambda, where
    // composition locals can't be read.
    val context = LocalContext.current
    // The selected segment is worked out from this value each time the card composes.
    val current = GestAppearanceStore.current.value
    val shape = RoundedCornerShape(GestRadius.lg)
    Column(
        Modifier
            .fillMaxWidth()
            .background(colors.card, shape)
            .border(GestBorder.hairline, colors.border, shape)
            .padding(GestSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.md),
    ) {
        Text("Aspetto", color = colors.textPrimary, style = GestType.calloutSemibold)
        Row(
            Modifier
                .fillMaxWidth()
                .background(colors.surface, CircleShape)
                .border(GestBorder.hairline, colors.border, CircleShape)
                .padding(GestSpacing.xxs),
        ) {
            // One equal-width segment per GestAppearance entry, in declaration order; with N modes
            // each gets 1/N of the row width inside the xxs padding.
            GestAppearance.entries.forEach { mode ->
                val on = mode == current
                // clip comes before background and clickable so the fill and the press ripple stay
                // inside the pill. A transparent SolidColor keeps both branches a Brush for
                // background(brush, shape). Tapping the selected segment calls set again with the
                // same mode.
                Box(
                    Modifier
                        .weight(1f)
                        .height(34.dp)
                        .clip(CircleShape)
                        .background(
                            if (on) GestColor.navyDepth else SolidColor(Color.Transparent),
                            CircleShape,
                        )
                        .clickable { GestAppearanceStore.set(context, mode) }
                        .testTag("menu-appearance-${mode.key}"),
                    contentAlignment = Alignment.Center,
                ) {
                    // The selected label is white on the navy fill; the others use colors.ink on
                    // the track.
                    Text(
                        mode.label,
                        color = if (on) Color.White else colors.ink,
                        style = GestType.footnoteMedium,
                    )
                }
            }
        }
    }
}
