/*
 * Shows the monthly tourist-tax report for each property from CityTaxViewModel. The screen calls
 * start once, then draws from the view model's month, report, error, filter, expanded set, notices
 * and busy flag; every action writes back through the view model. While no report is loaded, the
 * screen shows either a loading view or a full error view. Once a report is loaded, it shows a
 * list with filter pills, a card warning about properties with no rate set, and one card per
 * visible property. Each card can expand to list its stays, send the report, toggle the paid flag,
 * or share a CSV through an Android share intent.
 */
package it.selvitro.gest.ui.citytax

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.data.model.CityTaxReportResponse
import it.selvitro.gest.ui.components.GestBackBar
import it.selvitro.gest.ui.components.GestDivider
import it.selvitro.gest.ui.components.GestEmptyCard
import it.selvitro.gest.ui.components.GestFilterPill
import it.selvitro.gest.ui.components.GestLoadingView
import it.selvitro.gest.ui.components.GestRefreshErrorBanner
import it.selvitro.gest.ui.components.GestRowCard
import it.selvitro.gest.ui.components.GestSecondaryButton
import it.selvitro.gest.ui.components.GestStatusView
import it.selvitro.gest.ui.components.formatPrice
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

/**
 * Tassa di soggiorno: the month's report per property, with its status, the stays behind the
 * figure, "mark paid" and "send to the office". [onOpen] opens Contabilità, where rate and
 * office email are set.
 */
@Composable
fun CityTaxScreen(onBack: () -> Unit, onOpen: () -> Unit) {
    // The view model is keyed "city-tax", so it survives recomposition and returning to this
    // screen, and it is built with the app graph's API.
    val vm: CityTaxViewModel = viewModel(key = "city-tax") { CityTaxViewModel(GestAppGraph.api) }
    // Runs when the screen enters the composition, and again if it leaves and comes back.
    LaunchedEffect(Unit) { vm.start() }
    val c = GestTheme.colors
    val report = vm.report
    Column(Modifier.fillMaxSize().background(c.background).statusBarsPadding()) {
        GestBackBar(onBack = onBack, title = "Tassa di soggiorno")
        MonthSwitcher(vm)
        // Pulling to refresh calls load(pull = true), while the Riprova buttons call load()
        // without pull. The view model owns isRefreshing, which drives the spinner.
        PullToRefreshBox(
            isRefreshing = vm.isRefreshing,
            onRefresh = { vm.load(pull = true) },
            modifier = Modifier.fillMaxSize(),
        ) {
            when {
                // A failed first load of the month replaces the list; with a report on screen the
                // error shows as a banner above it.
                report == null && vm.error != null -> GestStatusView(
                    icon = Icons.Outlined.AccountBalance,
                    title = "Consuntivo non disponibile",
                    message = vm.error.orEmpty(),
                    actionTitle = "Riprova",
                    onAction = { vm.load() },
                )
                // No report and no error means a load is still running.
                report == null -> GestLoadingView(Modifier.fillMaxSize(), message = "Calcolo del consuntivo…")
                else -> ReportList(vm, report, onOpen)
            }
        }
    }
}

@Composable
private fun MonthSwitcher(vm: CityTaxViewModel) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = GestSpacing.lg).testTag("citytax-month-switcher"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // shift(-1) moves back one month and shift(1) forward one. The view model handles the
        // month change and any reload.
        MonthArrow(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Mese precedente", "citytax-month-previous") { vm.shift(-1) }
        Text(
            cityTaxMonthTitle(vm.month),
            style = GestType.title2,
            color = GestTheme.colors.textPrimary,
            textAlign = TextAlign.Center,
            modifier = Modifier.weight(1f).testTag("citytax-month"),
        )
        MonthArrow(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Mese successivo", "citytax-month-next") { vm.shift(1) }
    }
}

@Composable
private fun MonthArrow(icon: ImageVector, description: String, tag: String, onClick: () -> Unit) {
    // The 40dp circle is the touch target, larger than the 22dp icon inside it.
    Box(
        Modifier.size(40.dp).background(GestTheme.colors.border.copy(alpha = 0.5f), CircleShape).clickable(onClick = onClick).testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = description, tint = GestTheme.colors.ink, modifier = Modifier.size(22.dp))
    }
}

@Composable
private fun ReportList(vm: CityTaxViewModel, report: CityTaxReportResponse, onOpen: () -> Unit) {
    val c = GestTheme.colors
    // These are the report's properties after the current filter, as the view model exposes them;
    // the counts and items below all use this list.
    val visible = vm.visible
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = GestSpacing.xxxl),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.lg),
    ) {
        // A failed refresh with a report already on screen shows a banner above the list, and the
        // list itself stays.
        vm.error?.let { msg -> item { GestRefreshErrorBanner(msg, { vm.load() }) } }
        // Filter pills appear only when the report has two or more properties. A null filter means
        // all properties.
        if (report.properties.size > 1) {
            item {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = GestSpacing.xl),
                    horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
                ) {
                    GestFilterPill("Tutte", vm.filter == null, { vm.filter = null }, Modifier.testTag("citytax-filter-all"))
                    report.properties.forEach { p ->
                        GestFilterPill(p.title, vm.filter == p.propertyId, { vm.filter = p.propertyId }, Modifier.testTag("citytax-filter-${p.propertyId}"))
                    }
                }
            }
        }
        // Properties with no rate set are counted over the visible list only, so the count follows
        // the active filter.
        val unset = unsetCount(visible)
        if (unset > 0) {
            item {
                GestRowCard(Modifier.padding(horizontal = GestSpacing.xl).testTag("citytax-unset")) {
                    Text(unsetTitle(unset), style = GestType.headline, color = GestColor.statusPending)
                    // The wording depends on whether every visible property lacks a rate, in which
                    // case no total is computed, or only some, in which case they are left out of
                    // the total.
                    Text(
                        if (allUnset(visible)) "Senza tariffa il consuntivo del mese non si calcola."
                        else "Le strutture senza tariffa restano fuori dal totale.",
                        style = GestType.footnote,
                        color = c.textSecondary,
                    )
                    GestSecondaryButton("Imposta in Contabilità", onOpen, Modifier.padding(top = GestSpacing.sm).testTag("citytax-open-accounting"))
                }
            }
        }
        if (visible.isEmpty()) {
            item {
                GestEmptyCard(Icons.Outlined.AccountBalance, "Nessuna struttura", "Non ci sono strutture nel consuntivo del mese.")
            }
        }
        // Rows are keyed by id, so expanded cards keep their identity when the list is reloaded or
        // filtered.
        items(visible, key = { it.id }) { p -> PropertyCard(vm, p) }
    }
}

@Composable
private fun PropertyCard(vm: CityTaxViewModel, p: CityTaxReportResponse.Property) {
    val c = GestTheme.colors
    val context = LocalContext.current
    val chip = statusChip(p)
    // Expansion is tracked by propertyId in a set the view model holds, so it is kept across
    // recompositions.
    val open = p.propertyId in vm.expanded
    GestRowCard(Modifier.padding(horizontal = GestSpacing.xl).testTag("citytax-property-${p.propertyId}")) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
            Text(p.title, style = GestType.headline, color = c.ink, modifier = Modifier.weight(1f), maxLines = 2)
            // The chip picks its tint from the two theme colours it is given, and the same tint at
            // 14% alpha fills its background.
            val tint = chip.color(c.accentBlue, c.textTertiary)
            Text(
                chip.text,
                style = GestType.micro,
                color = tint,
                maxLines = 1,
                modifier = Modifier
                    .background(tint.copy(alpha = 0.14f), CircleShape)
                    .padding(horizontal = 8.dp, vertical = 3.dp)
                    .testTag("citytax-status-${p.propertyId}"),
            )
        }
        Text(settingsLine(p), style = GestType.caption, color = c.textSecondary)
        Text(cardTrailing(p), style = GestType.title3, color = c.ink, modifier = Modifier.testTag("citytax-due-${p.propertyId}"))
        if (p.rows.isNotEmpty()) {
            Text(
                "${p.taxedPresences} presenze tassate · ${p.exempt} esenti · versata dai canali ${formatPrice(p.otaCollected)}",
                style = GestType.caption,
                color = c.textSecondary,
            )
        }
        // Shown only when at least one stay's figure is estimated.
        if (p.estimated > 0) Text(estimatedNote(p.estimated), style = GestType.caption, color = GestColor.statusPending)
        if (p.rows.isNotEmpty()) {
            // The label pluralises on the row count: one stay gives "Mostra 1 soggiorno", three
            // give "Mostra 3 soggiorni". Each toggle assigns a new set, not a changed one, so the
            // state change is observed.
            Text(
                if (open) "Nascondi i soggiorni" else "Mostra ${p.rows.size} ${if (p.rows.size == 1) "soggiorno" else "soggiorni"}",
                style = GestType.captionSemibold,
                color = c.ink,
                modifier = Modifier
                    .clickable { vm.expanded = if (open) vm.expanded - p.propertyId else vm.expanded + p.propertyId }
                    .testTag("citytax-expand-${p.propertyId}"),
            )
        }
        if (open) {
            // Dividers go between rows only, never before the first.
            p.rows.forEachIndexed { i, r ->
                if (i > 0) GestDivider()
                Row(verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f)) {
                        // A null flag is dropped, so the guest name is shown without a leading
                        // space.
                        Text(listOfNotNull(flag(r.country), r.guest).joinToString(" "), style = GestType.bodySemibold, color = c.ink)
                        Text(rowDetail(r), style = GestType.caption, color = c.textSecondary)
                    }
                    // A stay with no tax amount shows a dash instead of a price.
                    Text(r.tax.amount?.let(::formatPrice) ?: "—", style = GestType.bodySemibold, color = c.ink)
                }
            }
        }
        vm.notice[p.propertyId]?.let {
            Text(it, style = GestType.footnote, color = c.textSecondary, modifier = Modifier.testTag("citytax-notice-${p.propertyId}"))
        }
        if (p.rows.isNotEmpty()) {
            // One busy flag covers every action on every card, so any request in flight blocks all
            // send and paid taps. Only the card whose own send is running shows "Invio…".
            val busy = vm.busy != null
            Row(Modifier.padding(top = GestSpacing.sm), horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
                GestSecondaryButton(
                    if (vm.busy == "send-${p.propertyId}") "Invio…" else if (p.status.sentAt != null) "Invia di nuovo" else "Invia al Comune",
                    {
                        // The office address is set in Contabilità; without it there is no one to
                        // send to.
                        when {
                            // Taps made while busy are ignored, not queued.
                            busy -> Unit
                            p.settings.officeEmail == null ->
                                vm.setNotice(p.propertyId, "Imposta l'email dell'ufficio tributi in Contabilità per inviare.")
                            else -> vm.send(p)
                        }
                    },
                    Modifier.testTag("citytax-send-${p.propertyId}"),
                )
                // The new value is the opposite of the current one: with paidAt null it marks the
                // month paid, and otherwise it marks it unpaid.
                GestSecondaryButton(
                    if (p.status.paidAt != null) "Segna da versare" else "Segna versata",
                    { if (!busy) vm.setPaid(p, paid = p.status.paidAt == null) },
                    Modifier.testTag("citytax-paid-${p.propertyId}"),
                )
            }
            // The CSV export needs no network call; it is built from the loaded report and the
            // month's param key.
            Text(
                "Esporta CSV",
                style = GestType.captionSemibold,
                color = c.ink,
                modifier = Modifier
                    .padding(top = GestSpacing.xs)
                    .clickable { shareCsv(context, p, vm.month.param) }
                    .testTag("citytax-csv-${p.propertyId}"),
            )
        }
        // Adds a small space at the foot of the card.
        Box(Modifier.height(GestSpacing.xs))
    }
}

/** Hands the property's CSV for the month to the share sheet. */
private fun shareCsv(context: Context, p: CityTaxReportResponse.Property, monthKey: String) {
    // The subject carries the file name built from the title and month, and the CSV text goes in
    // EXTRA_TEXT, not as an attached file.
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/csv")
        .putExtra(Intent.EXTRA_SUBJECT, cityTaxCsvName(p.title, monthKey))
        .putExtra(Intent.EXTRA_TEXT, cityTaxCsv(p, monthKey))
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an Activity.
    context.startActivity(Intent.createChooser(send, "Esporta CSV").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
