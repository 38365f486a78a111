/*
 * Renders the reviews page from a ReviewsViewModel: a summary card with the average, stars and
 * per-source counts, an optional property filter row, the paged review rows and a footer. The view
 * model owns all state; the screen only reads it and calls back to filter, retry, refresh and
 * fetch the next page. Paging is driven by the rows as they compose, and the footer switches
 * between a spinner and the count text.
 */
package it.selvitro.gest.ui.reviews

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.StarHalf
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.data.model.ReviewRowDTO
import it.selvitro.gest.ui.components.GestCard
import it.selvitro.gest.ui.components.GestEmptyCard
import it.selvitro.gest.ui.components.GestFilterPill
import it.selvitro.gest.ui.components.GestMenuPage
import it.selvitro.gest.ui.components.GestRefreshErrorBanner
import it.selvitro.gest.ui.components.formatShortDate
import it.selvitro.gest.ui.home.Star
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

/** Recensioni: media, conteggi per provenienza, filtro per struttura e l'elenco a pagine. */
@Composable
fun ReviewsScreen(onBack: () -> Unit) {
    // The fixed key and factory make this screen reuse the same view model across recompositions,
    // built with the app graph's API.
    val vm: ReviewsViewModel = viewModel(
        key = "reviews",
        factory = viewModelFactory { initializer { ReviewsViewModel(GestAppGraph.api) } },
    )
    // Keyed on Unit, so start is called once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.start() }
    val colors = GestTheme.colors
    GestMenuPage(
        state = vm.state,
        errorMessage = "Impossibile caricare le recensioni",
        onRetry = vm::load,
        isRefreshing = vm.isRefreshing,
        onRefresh = vm::refresh,
        bottomPadding = GestSpacing.xxxl,
        onBack = onBack,
        hero = reviewsHero,
    ) {
        // Every item has a stable key so the lazy list keeps scroll position and item state when
        // items above it, such as the filter row or the error banner, appear or disappear.
        item(key = "summary") {
            GestCard(Modifier.padding(horizontal = GestSpacing.xl)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GestSpacing.md)) {
                    // The label receives the nullable average, so it always shows, while the stars
                    // below appear only for a non-null average.
                    Text(
                        reviewAverageLabel(vm.averageRating),
                        style = GestType.title1,
                        color = colors.textPrimary,
                        modifier = Modifier.testTag("reviews-average"),
                    )
                    Column {
                        vm.averageRating?.let { Stars(it) }
                        Text(reviewsCountLabel(vm.total), style = GestType.footnote, color = colors.textSecondary)
                    }
                }
                // Source counts appear only when at least one exists; FlowRow wraps them onto new
                // lines when they overflow the card width.
                if (vm.bySource.isNotEmpty()) {
                    FlowRow(
                        modifier = Modifier.padding(top = GestSpacing.md),
                        horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
                        verticalArrangement = Arrangement.spacedBy(GestSpacing.xs),
                    ) {
                        vm.bySource.forEach { s ->
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GestSpacing.xs)) {
                                // The dot uses the same source colour as each row's source label,
                                // linking the counts to the rows.
                                Box(Modifier.size(8.dp).background(reviewSourceColor(s.source), CircleShape))
                                Text("${reviewSourceLabel(s.source)} ${s.count}", style = GestType.footnoteMedium, color = colors.textSecondary)
                            }
                        }
                    }
                }
            }
        }
        // Filtro per struttura: "Tutte" toglie il filtro.
        if (vm.properties.isNotEmpty()) {
            // The row scrolls sideways so any number of pills fits; a pill is selected when its id
            // equals filterPropertyId, and null selects Tutte.
            item(key = "filter") {
                Row(
                    modifier = Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = GestSpacing.xl, vertical = GestSpacing.md),
                    horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
                ) {
                    GestFilterPill("Tutte", vm.filterPropertyId == null, { vm.selectProperty(null) })
                    vm.properties.forEach { p ->
                        GestFilterPill(p.title, vm.filterPropertyId == p.id, { vm.selectProperty(p.id) })
                    }
                }
            }
        }
        // With a property filter active the empty card names that property; otherwise it shows the
        // general hint.
        if (vm.reviews.isEmpty()) {
            item(key = "empty") {
                GestEmptyCard(
                    icon = Icons.Outlined.StarOutline,
                    title = "Nessuna recensione",
                    message = vm.filterPropertyTitle?.let { "Nessuna recensione per $it." }
                        ?: "Le recensioni degli ospiti compariranno qui.",
                )
            }
        }
        // Keying the effect on the list size as well as the index makes already-composed rows call
        // loadMoreIfNeeded again after a page is appended.
        itemsIndexed(vm.reviews, key = { _, r -> r.id }) { index, r ->
            // Chiede la pagina successiva quando la riga si avvicina alla fine dell'elenco.
            LaunchedEffect(index, vm.reviews.size) { vm.loadMoreIfNeeded(index) }
            ReviewRow(r)
        }
        // A failed next page shows a banner after the loaded rows, which stay; its retry asks only
        // for the next page, not a full reload.
        vm.loadMoreErrorMessage?.let { msg ->
            item(key = "more-error") { GestRefreshErrorBanner(msg, onRetry = vm::loadNextPage) }
        }
        // The footer needs at least one row, so an empty list shows the empty card alone.
        if (vm.reviews.isNotEmpty()) {
            item(key = "footer") {
                Box(Modifier.fillMaxWidth().padding(GestSpacing.lg), contentAlignment = Alignment.Center) {
                    if (vm.isLoadingMore) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        // Built from the loaded row count and the overall total, so it changes as
                        // pages arrive.
                        Text(
                            reviewsFooter(vm.reviews.size, vm.total),
                            style = GestType.caption,
                            color = colors.textTertiary,
                            modifier = Modifier.testTag("reviews-footer"),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one 14dp gold icon per entry of reviewStars, mapping full, half and empty to their icons;
 * the icons are decorative, so contentDescription is null.
 */
@Composable
private fun Stars(rating: Double) {
    Row {
        reviewStars(rating).forEach { star ->
            Icon(
                when (star) {
                    Star.Full -> Icons.Filled.Star
                    Star.Half -> Icons.AutoMirrored.Filled.StarHalf
                    Star.Empty -> Icons.Outlined.StarOutline
                },
                contentDescription = null,
                tint = GestColor.gold,
                modifier = Modifier.size(14.dp),
            )
        }
    }
}

/** Una recensione: ospite, struttura, provenienza, stelle, commento e risposta; tocca per espandere i testi lunghi. */
@Composable
private fun ReviewRow(r: ReviewRowDTO) {
    val colors = GestTheme.colors
    // A row that is not expandable gets no click handler and always shows its full text.
    val expandable = isExpandable(r)
    // Saved under the review id, so the expansion survives recomposition and scrolling, and
    // another review never inherits it.
    var expanded by rememberSaveable(r.id) { mutableStateOf(false) }
    GestCard(
        modifier = Modifier
            .padding(start = GestSpacing.xl, top = GestSpacing.md, end = GestSpacing.xl)
            .testTag("review-row-${r.id}")
            .then(if (expandable) Modifier.clickable { expanded = !expanded } else Modifier),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
            Column(Modifier.weight(1f)) {
                // A missing guest name becomes Ospite and a null location is dropped: "Anna" with
                // "Roma" gives "Anna · Roma", "Anna" with null gives "Anna".
                Text(
                    listOfNotNull(r.guestName ?: "Ospite", r.guestLocation).joinToString(" · "),
                    style = GestType.bodySemibold,
                    color = colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // createdAt is cut to its first 10 characters, the yyyy-MM-dd part of an ISO
                // timestamp, before formatting; with no title and no date the line is empty.
                Text(
                    listOfNotNull(r.propertyTitle, r.createdAt?.let { formatShortDate(it.take(10)) }).joinToString(" · "),
                    style = GestType.caption,
                    color = colors.textSecondary,
                )
            }
            Text(reviewSourceLabel(r.source), style = GestType.captionSemibold, color = reviewSourceColor(r.source))
        }
        r.rating?.let { Stars(it) }
        // One limit serves both comment and reply: 3 lines while collapsed, unlimited when
        // expanded or not expandable.
        val lines = if (expanded || !expandable) Int.MAX_VALUE else 3
        r.comment?.let {
            Text(it.trim(), style = GestType.body, color = colors.textPrimary, maxLines = lines, overflow = TextOverflow.Ellipsis)
        }
        r.reply?.let {
            // Padding before the background leaves a gap above the tinted block; padding after it
            // insets the text inside.
            Column(Modifier.padding(top = GestSpacing.sm).background(colors.softFill).padding(GestSpacing.md)) {
                Text("La tua risposta", style = GestType.captionSemibold, color = colors.textSecondary)
                Text(it.trim(), style = GestType.footnote, color = colors.textPrimary, maxLines = lines, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
