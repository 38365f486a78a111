package it.selvitro.gest.ui.earnings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.data.model.ChannelEarningsDTO
import it.selvitro.gest.data.model.MonthlyEarningsDTO
import it.selvitro.gest.data.model.PropertyEarningsDTO
import it.selvitro.gest.ui.bookings.ConsuntivoPreset
import it.selvitro.gest.ui.components.ChannelDot
import it.selvitro.gest.ui.components.GestFitText
import it.selvitro.gest.ui.components.GestKickerLabel
import it.selvitro.gest.ui.components.GestLoadState
import it.selvitro.gest.ui.components.GestMenuPage
import it.selvitro.gest.ui.components.GestRowCard
import it.selvitro.gest.ui.components.GestSectionHeader
import it.selvitro.gest.ui.components.bookingsWord
import it.selvitro.gest.ui.components.channelLabel
import it.selvitro.gest.ui.components.formatPrice
import it.selvitro.gest.ui.components.nightsLabel
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestDepth
import it.selvitro.gest.ui.theme.gestPressable

/**
 * Incassi: the chosen year against the one before, then by month, property and channel. A
 * property or channel row opens the bookings list preset on it through [onOpen].
 */
@Composable
fun EarningsHubScreen(onBack: () -> Unit, onOpen: (ConsuntivoPreset) -> Unit) {
    val vm: EarningsViewModel = viewModel(key = "earnings") { EarningsViewModel(GestAppGraph.api) }
    LaunchedEffect(Unit) { vm.start() }
    val d = vm.data
    GestMenuPage(
        state = vm.state,
        errorMessage = "Impossibile caricare gli incassi",
        onRetry = vm::load,
        isRefreshing = vm.isRefreshing,
        onRefresh = vm::refresh,
        bottomPadding = GestSpacing.xxxl,
        onBack = onBack,
        hero = { Hero(vm) },
    ) {
        if (d == null) return@GestMenuPage
        vm.refreshErrorMessage?.let { msg -> item { with(RefreshBannerItem(msg, vm)) { Content() } } }
        if (d.bookings == 0) {
            item { with(EmptyItem(d)) { Content() } }
        } else {
            item { with(AverageRow(d)) { Content() } }
            item { with(MonthItem(d)) { Content() } }
            item(content = propertySectionHeader)
            items(d.byProperty, key = { "property-${it.id}" }) { p -> with(PropertyItem(p, d, onOpen)) { Content() } }
            item(content = channelSectionHeader)
            items(d.byChannel, key = { "channel-${it.id}" }) { ch -> with(ChannelItem(ch, d, onOpen)) { Content() } }
        }
        item(content = totalsBasisNote)
    }
}

/** Navy hero: year switcher, the year's total with the comparison, bookings and nights. */
@Composable
private fun Hero(vm: EarningsViewModel) {
    val c = GestTheme.colors
    // The figures show only once the shown year is loaded, never the previous year's.
    val d = vm.data?.takeIf { vm.state == GestLoadState.Loaded }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .gestDepth(24.dp, true)
            .clip(RoundedCornerShape(0.dp, 0.dp, 24.dp, 24.dp))
            .background(GestColor.navyDepth)
            .padding(start = GestSpacing.xl, end = GestSpacing.xl, top = GestSpacing.sm, bottom = GestSpacing.xxl),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.lg),
    ) {
        GestKickerLabel(text = "Incassi", onDark = true)
        Row(modifier = Modifier.testTag("earnings-year-switcher"), verticalAlignment = Alignment.CenterVertically) {
            GlassArrow(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Anno precedente") { vm.selectYear(vm.year - 1) }
            Text(
                vm.year.toString(),
                style = GestType.pageTitle,
                color = Color.White,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f).testTag("earnings-year"),
            )
            GlassArrow(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Anno successivo") { vm.selectYear(vm.year + 1) }
        }
        if (d != null) {
            GestFitText(formatPrice(d.total), GestType.heroText, Color.White, Modifier.testTag("earnings-total"), minScale = 0.4f)
            comparisonCaption(d.year, d.total, vm.previousYearTotal)?.let {
                Text(
                    it.text,
                    style = GestType.footnoteMedium,
                    color = when (it.tone) {
                        ComparisonTone.Positive -> GestColor.positiveOnNavy
                        ComparisonTone.Negative -> GestColor.negativeOnNavy
                        ComparisonTone.Neutral -> c.textOnNavyMuted
                    },
                    modifier = Modifier.testTag("earnings-comparison"),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
                HeroChip(d.bookings.toString(), bookingsWord(d.bookings))
                HeroChip(d.nights.toString(), if (d.nights == 1) "notte" else "notti")
            }
        }
    }
}

/** Round translucent arrow button for the navy heroes. */
@Composable
internal fun GlassArrow(icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.1f))
            .border(GestBorder.hairline, Color.White.copy(alpha = 0.18f), CircleShape)
            .gestPressable(onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(20.dp))
    }
}

/** A figure and its word, as a pill on the navy heroes. */
@Composable
internal fun HeroChip(value: String, label: String) {
    Row(
        modifier = Modifier
            .background(Color.White.copy(alpha = 0.1f), CircleShape)
            .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(value, style = GestType.bodySemibold, color = Color.White)
        Text(label, style = GestType.footnote, color = GestTheme.colors.textOnNavyMuted)
    }
}

/** Section title of the list. */
@Composable
internal fun Header(title: String) {
    GestSectionHeader(title, Modifier.padding(start = GestSpacing.xl, top = GestSpacing.xxl, end = GestSpacing.xl))
}

/** One of the two averages: icon, title, value and what it is measured on. */
@Composable
internal fun AverageCard(icon: ImageVector, title: String, value: String, caption: String, modifier: Modifier) {
    val c = GestTheme.colors
    GestRowCard(modifier) {
        Row(horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = c.signatureText, modifier = Modifier.size(14.dp))
            Text(title, style = GestType.captionSemibold, color = c.textSecondary, maxLines = 1)
        }
        GestFitText(value, GestType.title2, c.ink, minScale = 0.6f)
        Text(caption, style = GestType.caption, color = c.textTertiary)
    }
}

/** Bar chart of the months, with the best month under it. */
@Composable
internal fun MonthSection(months: List<MonthlyEarningsDTO>) {
    val c = GestTheme.colors
    val max = chartMaxTotal(months)
    Column(Modifier.padding(start = GestSpacing.xl, top = GestSpacing.xl, end = GestSpacing.xl)) {
        GestRowCard(Modifier.testTag("earnings-months")) {
            Text("Per mese", style = GestType.headline, color = c.ink)
            Row(
                Modifier.fillMaxWidth().padding(top = GestSpacing.md),
                horizontalArrangement = Arrangement.spacedBy(GestSpacing.xs),
                verticalAlignment = Alignment.Bottom,
            ) {
                months.forEach { m ->
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(Modifier.height(CHART_PLOT_HEIGHT.dp), contentAlignment = Alignment.BottomCenter) {
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .height(barHeight(m.total, max).dp)
                                    .background(c.signature, RoundedCornerShape(GestRadius.sm)),
                            )
                        }
                        Text(monthAbbrIT(m.month), style = GestType.micro, color = c.textTertiary, maxLines = 1)
                    }
                }
            }
            bestMonth(months)?.let {
                Text(
                    "Mese migliore: ${monthLabelIT(it.month)} · ${formatPrice(it.total)}",
                    style = GestType.footnote,
                    color = c.textSecondary,
                    modifier = Modifier.padding(top = GestSpacing.md),
                )
            }
        }
    }
}

/** A property's year: total, share of the year, bookings and nights; a tap drills in. */
@Composable
internal fun PropertyRow(p: PropertyEarningsDTO, yearTotal: Double, onClick: () -> Unit) {
    EarningsRow(
        tag = "earnings-property-${p.propertyId}",
        title = p.propertyTitle,
        total = p.total,
        share = shareLabel(p.total, yearTotal),
        detail = "${p.bookings} ${bookingsWord(p.bookings)} · ${nightsLabel(p.nights)}",
        onClick = onClick,
    )
}

/** A channel's year, with its dot; a tap drills in. */
@Composable
internal fun ChannelRow(ch: ChannelEarningsDTO, yearTotal: Double, onClick: () -> Unit) {
    EarningsRow(
        tag = "earnings-channel-${ch.channel.raw}",
        title = channelLabel(ch.channel),
        total = ch.total,
        share = percentLabel(ch.total, yearTotal),
        detail = "${ch.bookings} ${bookingsWord(ch.bookings)} · ${nightsLabel(ch.nights)}",
        onClick = onClick,
        leading = { ChannelDot(ch.channel) },
    )
}

@Composable
private fun EarningsRow(
    tag: String,
    title: String,
    total: Double,
    share: String,
    detail: String,
    onClick: () -> Unit,
    leading: (@Composable () -> Unit)? = null,
) {
    val c = GestTheme.colors
    GestRowCard(
        Modifier
            .padding(start = GestSpacing.xl, top = GestSpacing.md, end = GestSpacing.xl)
            .gestPressable(onClick = onClick)
            .testTag(tag),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
            leading?.invoke()
            Text(
                title,
                style = GestType.calloutSemibold,
                color = c.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(formatPrice(total), style = GestType.bodySemibold, color = c.ink)
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = c.textTertiary, modifier = Modifier.size(16.dp))
        }
        Text("$share del totale · $detail", style = GestType.caption, color = c.textSecondary)
    }
}
