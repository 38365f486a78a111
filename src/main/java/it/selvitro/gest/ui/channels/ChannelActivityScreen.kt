/*
 * Shows a paged history of channel sync events in a pull-to-refresh list, reading all state from
 * ChannelsViewModel and calling back into it to refresh and to page. The screen chooses between an
 * empty card and the event list. After the events it can add a loading row and an error row with a
 * retry button. Paging is driven by composition: each row, as it enters the list, passes its index
 * to the view model, which decides whether to fetch more. ActivityRow draws each event and parses
 * its raw outcome once, reusing it for the icon tint, badge color and label.
 */
package it.selvitro.gest.ui.channels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.gest.data.model.SyncActivityRowDTO
import it.selvitro.gest.ui.components.ChannelSyncOutcome
import it.selvitro.gest.ui.components.GestDivider
import it.selvitro.gest.ui.components.GestEmptyCard
import it.selvitro.gest.ui.components.GestLoadingView
import it.selvitro.gest.ui.components.GestNavyBackBar
import it.selvitro.gest.ui.components.GestPageHero
import it.selvitro.gest.ui.components.GestRowCard
import it.selvitro.gest.ui.components.GestSecondaryButton
import it.selvitro.gest.ui.components.channelSyncOutcomeColor
import it.selvitro.gest.ui.components.channelSyncOutcomeLabel
import it.selvitro.gest.ui.components.platformLabel
import it.selvitro.gest.ui.components.relativeTimeLabel
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

@Composable
fun ChannelActivityScreen(vm: ChannelsViewModel, onBack: () -> Unit) {
    val c = GestTheme.colors
    Column(Modifier.fillMaxSize().background(c.background)) {
        GestNavyBackBar(onBack = onBack)
        // Pulling down calls vm.refresh, and the spinner follows vm.isRefreshing, so the view
        // model must reset that flag when the reload ends.
        PullToRefreshBox(
            isRefreshing = vm.isRefreshing,
            onRefresh = vm::refresh,
            modifier = Modifier.fillMaxSize()
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize(),
                contentPadding = PaddingValues(bottom = GestSpacing.xxxl)
            ) {
                item { GestPageHero("STORICO SYNC", "Attivita", Icons.Outlined.Sync) }
                // The loading and error footers sit only in the non-empty branch, so neither shows
                // while the list is empty, even if their state is set.
                if (vm.activity.isEmpty()) {
                    item { GestEmptyCard(Icons.Outlined.Sync, "Nessuna sincronizzazione", "Vedro qui i push riusciti, saltati o in errore.") }
                } else {
                    // Rows are keyed by event.id, so ids must be unique across the list because
                    // LazyColumn rejects duplicate keys. Stable keys also keep each row's effect
                    // tied to its event when pages are appended.
                    itemsIndexed(vm.activity, key = { _, event -> event.id }) { index, event ->
                        // Lets the view model fetch the next page when this row comes into view
                        LaunchedEffect(event.id) { vm.loadMoreActivityIfNeeded(index) }
                        Box(Modifier.padding(start = GestSpacing.xl, top = GestSpacing.lg, end = GestSpacing.xl)) {
                            ActivityRow(event)
                        }
                    }
                    // This check is separate from the error check, so the spinner and the retry
                    // block can both appear if the view model sets both.
                    if (vm.isLoadingMoreActivity) item { GestLoadingView(message = "Caricamento altro...") }
                    vm.activityLoadMoreErrorMessage?.let { msg ->
                        item {
                            Column(Modifier.padding(GestSpacing.xl), verticalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
                                Text(msg, style = GestType.footnote, color = GestColor.statusCancelled)
                                // Retry calls loadNextActivityPage directly, skipping the index
                                // check that scrolling goes through.
                                GestSecondaryButton("Riprova", { vm.loadNextActivityPage() })
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one card: a header with an icon, the platform, the property and an outcome badge with its
 * time, then a divider, a summary line, and optional duration and error lines.
 */
@Composable
private fun ActivityRow(e: SyncActivityRowDTO) {
    val c = GestTheme.colors
    val outcome = ChannelSyncOutcome.fromRaw(e.outcome)
    val color = channelSyncOutcomeColor(outcome)
    GestRowCard {
        Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.md)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(GestSpacing.lg)
            ) {
                Box(
                    Modifier.size(38.dp)
                        .background(GestColor.navyDepth, CircleShape)
                        .border(GestBorder.hairline, c.goldEdge, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon uses outcomeColorOnNavy instead of the badge color because it sits
                    // on the navy circle, not on the card surface.
                    Icon(Icons.Outlined.Sync, null, Modifier.size(16.dp), tint = outcomeColorOnNavy(outcome))
                }
                Column(Modifier.weight(1f)) {
                    Text(platformLabel(e.platform), style = GestType.headline, color = c.ink)
                    Text(e.propertyTitle, style = GestType.footnote, color = c.textSecondary, maxLines = 1)
                }
                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        channelSyncOutcomeLabel(outcome),
                        color = color,
                        style = GestType.micro,
                        modifier = Modifier
                            .background(color.copy(if (c.isDark) 0.24f else 0.12f), CircleShape)
                            .padding(horizontal = 8.dp, vertical = 3.dp)
                    )
                    Text(relativeTimeLabel(e.createdAt), style = GestType.caption, color = c.textTertiary)
                }
            }
            GestDivider()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(activitySummary(e), style = GestType.footnoteMedium, color = c.textPrimary, modifier = Modifier.weight(1f))
                // The duration column appears only when durationMs is non-null.
                e.durationMs?.let {
                    // "tnum" turns on tabular figures, so digits keep equal widths and durations
                    // line up from row to row.
                    Text(durationLabel(it), style = GestType.footnote.copy(fontFeatureSettings = "tnum"), color = c.textTertiary)
                }
            }
            // The error line appears only when errorMessage is set, and it is capped at two lines
            // to keep card heights bounded.
            e.errorMessage?.let {
                Text(it, style = GestType.footnote, color = GestColor.statusCancelled, maxLines = 2)
            }
        }
    }
}
