/*
 * Draws two home cards in Compose: property occupancy over a chosen horizon, and a comparison of
 * booking channels. In the occupancy card, a saved horizon (30, 60 or 90) selects the count for
 * the headline rate, the stacked bar and the legend through currentHorizon, and the per-property
 * rows through occupancyPropertyRows; the monthly rows ignore it. ChannelOccupancyBar draws every
 * stacked bar here: it splits its measured width in proportion to nights, and a weighted box takes
 * whatever width is left. The channels card passes ChannelPerformanceDTO rows through
 * ChannelPerformanceList, PerformanceRow and Fig, then shows one PropertyLine for each property
 * that has bookings.
 */
package it.selvitro.gest.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import it.selvitro.gest.data.model.AccountingDTO
import it.selvitro.gest.data.model.AccountingPropertyDTO
import it.selvitro.gest.data.model.BestChannelDTO
import it.selvitro.gest.data.model.ChannelPerformanceDTO
import it.selvitro.gest.data.model.OccupancyCountDTO
import it.selvitro.gest.data.model.OverviewOccupancyDTO
import it.selvitro.gest.data.model.PropertyDTO
import it.selvitro.gest.ui.components.GestDivider
import it.selvitro.gest.ui.components.GestFitText
import it.selvitro.gest.ui.components.formatPrice
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import java.util.Locale

// ---------------------------------------------------------------------------
// Blocco "Occupazione" e "Canali a confronto".
// ---------------------------------------------------------------------------

/** Colore della striscia delle notti libere. */
val OccupancyFree = Color(0xFFF2E8D9)

/**
 * Barra impilata di occupazione: un segmento per canale (a proporzione), poi
 * il tratteggio delle notti chiuse, poi le libere. Senza dati per canale
 * mostra un solo segmento per le notti prenotate.
 */
@Composable
fun ChannelOccupancyBar(count: OccupancyCountDTO, modifier: Modifier = Modifier, height: Dp = 10.dp) {
    // BoxWithConstraints exposes maxWidth, so each segment can be sized as a fraction of the bar's
    // real width. The clip uses a radius of half the height, so a 10dp bar gets 5dp corners and
    // looks like a pill.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(height / 2)),
    ) {
        // Flooring the divisor at 1 keeps an all-zero count from dividing by zero: every sized
        // segment comes out at 0dp and the free box fills the whole bar. With total 30 and booked
        // 12, the booked segment is 12/30 = 0.4 of maxWidth.
        val total = maxOf(count.total, 1).toFloat()
        // Segments are laid out left to right in this order: booked (or per channel), then closed,
        // then free. Only the sized segments come from the counts.
        Row(modifier = Modifier.fillMaxHeight()) {
            val channels = count.byChannel
            // A null or empty channel map falls back to a single signature-coloured segment sized
            // by booked nights.
            if (channels.isNullOrEmpty()) {
                Box(
                    Modifier
                        .width(this@BoxWithConstraints.maxWidth * (count.booked / total))
                        .fillMaxHeight()
                        .background(GestTheme.colors.signature),
                )
            } else {
                // One segment per channel, in the order channelOrder returns; the legend uses the
                // same order, so colours line up. For example, 6 nights out of 30 give a segment
                // 20% of the bar wide.
                for ((channel, nights) in channelOrder(channels)) {
                    Box(
                        Modifier
                            .width(this@BoxWithConstraints.maxWidth * (nights / total))
                            .fillMaxHeight()
                            .background(GestColor.accountingChannel(channel)),
                    )
                }
            }
            // Closed nights are drawn with the striped style, sized by blocked/total exactly like
            // the booked segments.
            StripedClosed(Modifier.width(this@BoxWithConstraints.maxWidth * (count.blocked / total)).fillMaxHeight())
            // Free nights are never computed from a count here: weight(1f) gives this box all the
            // width the sized segments leave over.
            Box(Modifier.weight(1f).fillMaxHeight().background(OccupancyFree))
        }
    }
}

/**
 * Occupazione delle strutture su tre orizzonti (30/60/90 giorni): il periodo
 * scelto filtra percentuale, barra, legenda e strutture.
 */
@Composable
fun HomeOccupancyCard(
    occupancy: OverviewOccupancyDTO,
    listings: List<PropertyDTO>,
    onCalendar: () -> Unit,
) {
    // Short alias for the theme palette, read again on every recomposition.
    val c = GestTheme.colors

    // With no properties, the card shows only the kicker and an invitation to publish, then
    // returns early. The horizon state below is therefore created only when there is data.
    if (occupancy.properties.isEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .homeDepthCard()
                .padding(GestSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            HomeKicker("OCCUPAZIONE")
            Text(
                "Pubblica la tua prima struttura per vedere qui quante notti sono prenotate, " +
                    "chiuse o libere.",
                style = GestType.body,
                color = c.textSecondary,
            )
        }
        return
    }

    // rememberSaveable keeps the chosen horizon across recompositions and configuration changes,
    // with 30 days as the default. The caption, the selected chip, the bar, the legend and the
    // per-property rows all read it.
    var horizon by rememberSaveable { mutableIntStateOf(30) }
    // If currentHorizon finds nothing for the chosen horizon, an all-zero count is used instead.
    // The card still renders with the rate of that empty count and a bar that is entirely free.
    val current = currentHorizon(occupancy, horizon) ?: OccupancyCountDTO(booked = 0, blocked = 0, total = 0)
    // Maps listing id to title, rebuilt only when the listings list changes; occupancyPropertyRows
    // uses it to name the property rows.
    val propertyNames = remember(listings) { listings.associate { it.id to it.title } }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .homeDepthCard(),
    ) {
        // Periodo, percentuale, barra e legenda: un unico filtro della card.
        Column(
            modifier = Modifier.padding(GestSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.lg),
        ) {
            HomeKicker("OCCUPAZIONE")
            Row(verticalAlignment = Alignment.Top) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(GestSpacing.xxs),
                ) {
                    // Headline percentage for the selected horizon, formatted by rateLabel at the
                    // large KPI size.
                    Text(
                        rateLabel(current.rate),
                        style = GestType.homeKPIValue(44.0),
                        color = c.ink,
                    )
                    // The caption repeats the horizon, so a 60-day choice reads "prossimi 60
                    // giorni"; the test tag lets UI tests check it.
                    Text(
                        "delle notti vendibili · prossimi $horizon giorni",
                        style = GestType.footnote,
                        color = c.textSecondary,
                        modifier = Modifier.testTag("home-occupancy-caption"),
                    )
                }
                Spacer(Modifier.width(GestSpacing.md))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The three horizon chips. Tapping one writes horizon, which recomposes the
                    // whole card with the new counts. The selected chip is navy with white text
                    // and no border; the others sit on the raised surface with a hairline border.
                    // indication = null removes the ripple.
                    for (days in listOf(30, 60, 90)) {
                        val selected = days == horizon
                        val shape = RoundedCornerShape(10.dp)
                        Text(
                            "$days gg",
                            style = GestType.calloutSemibold,
                            color = if (selected) Color.White else c.ink,
                            modifier = Modifier
                                .clip(shape)
                                .background(if (selected) c.navy else c.surfaceRaised, shape)
                                .then(
                                    if (selected) Modifier
                                    else Modifier.border(GestBorder.hairline, c.border, shape),
                                )
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = { horizon = days },
                                )
                                .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.sm)
                                .testTag("home-occupancy-$days"),
                        )
                    }
                }
            }

            // The main bar, drawn at 18dp with the same proportional rules as the smaller bars.
            ChannelOccupancyBar(current, height = 18.dp)

            // Canali + chiuse + libere: a capo, niente scroll orizzontale.
            Column(
                modifier = Modifier.testTag("home-occupancy-by-channel"),
                verticalArrangement = Arrangement.spacedBy(GestSpacing.md),
            ) {
                // Legend rows follow channelOrder, like the bar. A null channel map becomes empty,
                // so only the "Chiuse" and "Libere" rows remain.
                for ((channel, nights) in channelOrder(current.byChannel ?: emptyMap())) {
                    LegendBox(
                        label = accountingChannelName(channel),
                        nights = nights,
                        marker = { Box(Modifier.size(14.dp).background(GestColor.accountingChannel(channel), CircleShape)) },
                    )
                }
                // The closed-nights row uses blocked, the same field that sizes the striped
                // segment.
                LegendBox(
                    label = "Chiuse",
                    nights = current.blocked,
                    marker = OccupancyLegendMarkers.closedDays,
                )
                // The free-nights row reads the DTO's free value, while the bar gives free nights
                // the leftover width.
                LegendBox(
                    label = "Libere",
                    nights = current.free,
                    marker = OccupancyLegendMarkers.freeDays,
                )
            }
        }
        // A hairline rule separates the summary from the detail sections.
        Box(Modifier.fillMaxWidth().height(GestBorder.hairline).background(c.border))

        // Dettaglio: per mese, poi per struttura.
        Column(
            modifier = Modifier.padding(GestSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.xl),
        ) {
            Column {
                Text("Per mese", style = GestType.headline, color = c.ink,
                    modifier = Modifier.padding(bottom = GestSpacing.md))
                // Monthly rows come straight from occupancy.months and do not change with the
                // horizon. A divider is drawn between rows but not after the last one.
                occupancy.months.forEachIndexed { index, data ->
                    val count = data.count
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
                        modifier = Modifier.padding(vertical = GestSpacing.md),
                    ) {
                        // The fixed widths (128dp for the month, 44dp for the rate) keep the bars
                        // aligned in a column from row to row.
                        Text(
                            monthName(data.month, data.days),
                            style = GestType.body,
                            color = c.textPrimary,
                            maxLines = 1,
                            modifier = Modifier.width(128.dp),
                        )
                        Text(
                            rateLabel(count.rate),
                            style = GestType.bodySemibold,
                            color = c.ink,
                            textAlign = TextAlign.End,
                            modifier = Modifier.width(44.dp),
                        )
                        // The monthly bar takes the remaining width and is 12dp high.
                        ChannelOccupancyBar(count, Modifier.weight(1f), height = 12.dp)
                    }
                    if (index < occupancy.months.size - 1) GestDivider()
                }
            }
            Column {
                Text("Per struttura", style = GestType.headline, color = c.ink,
                    modifier = Modifier.padding(bottom = GestSpacing.md))
                // Property rows depend on the horizon and come as (name, count) pairs, which the
                // lambda below destructures.
                val rows = occupancyPropertyRows(occupancy, horizon, propertyNames)
                rows.forEachIndexed { index, (name, count) ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
                        modifier = Modifier.padding(vertical = GestSpacing.sm),
                    ) {
                        // The name is capped at 150dp with an ellipsis, so long titles cannot
                        // squeeze the bar.
                        Text(
                            name,
                            style = GestType.body,
                            color = c.textPrimary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.width(150.dp),
                        )
                        // The per-property bar, drawn the same way as the monthly ones.
                        ChannelOccupancyBar(count, Modifier.weight(1f), height = 12.dp)
                        // With no sellable nights the row reads "chiusa"; otherwise it shows the
                        // free-night count.
                        Text(
                            if (count.sellable == 0) "chiusa"
                            else "${count.free} libere",
                            style = GestType.bodySemibold,
                            color = when {
                                // The colour follows the same cases: grey when closed, pending
                                // colour while nights are free, and confirmed colour when free is
                                // 0. For example, sellable 30 with free 4 shows "4 libere" in the
                                // pending colour.
                                count.sellable == 0 -> c.textTertiary
                                count.free > 0 -> GestColor.statusPending
                                else -> GestColor.statusConfirmed
                            },
                            textAlign = TextAlign.End,
                            maxLines = 1,
                            modifier = Modifier.width(78.dp),
                        )
                    }
                    // As with the months, dividers go only between property rows.
                    if (index < rows.size - 1) GestDivider()
                }
            }
        }

        // The whole row is the tap target for onCalendar, with no ripple; its test tag lets UI
        // tests find it.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .padding(start = GestSpacing.xl, end = GestSpacing.xl, bottom = GestSpacing.xl)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onCalendar,
                )
                .testTag("home-occupancy-calendar"),
        ) {
            Text("Apri il calendario", style = GestType.captionSemibold, color = c.ink)
            ChevronRight(size = 14.dp, color = c.ink)
        }
    }
}

/** Riga della legenda: marcatore proprio + conteggio di notti in evidenza. */
@Composable
private fun LegendBox(label: String, nights: Int, marker: @Composable () -> Unit) {
    // Colour alias for the legend row.
    val c = GestTheme.colors
    // One rounded, bordered legend row. The caller supplies the marker, either a coloured circle
    // or one of the OccupancyLegendMarkers shapes.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
        modifier = Modifier
            .fillMaxWidth()
            .background(c.surfaceRaised, RoundedCornerShape(10.dp))
            .border(GestBorder.hairline, c.border, RoundedCornerShape(10.dp))
            .padding(horizontal = GestSpacing.md, vertical = GestSpacing.sm),
    ) {
        marker()
        // weight(1f) lets the label take the free space, which pushes the night count to the right
        // edge.
        Text(
            label,
            style = GestType.body,
            color = c.textPrimary,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        Text(nights.toString(), style = GestType.bodySemibold, color = c.ink)
    }
}

// ---------------------------------------------------------------------------
// Card "Canali a confronto".
// ---------------------------------------------------------------------------

/**
 * Canali del periodo: per canale prenotazioni, quota di notti, prezzo e netto
 * a notte; poi, per struttura, il canale con più notti e quello che rende di più.
 */
@Composable
fun HomeChannelsCard(accounting: AccountingDTO, performance: List<ChannelPerformanceDTO>, onAccounting: () -> Unit) {
    // Colour alias for the channels card.
    val c = GestTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .homeDepthCard()
            .padding(GestSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.md),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The kicker appends the first four characters of accounting.from; take returns
                // the whole string if it is shorter.
                HomeKicker("CANALI · ${accounting.from.take(4)}", Modifier.testTag("home-channels-title"))
                Text(
                    "Chi prenota e quanto rende, a notte",
                    style = GestType.footnote,
                    color = c.textSecondary,
                )
            }
            // The "Contabilità" link calls onAccounting on tap, without a ripple.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onAccounting,
                ),
            ) {
                Text("Contabilità", style = GestType.captionSemibold, color = c.ink)
                ChevronRight(size = 14.dp, color = c.ink)
            }
        }

        // Mix per canale del periodo, poi per struttura solo dove ci sono
        // prenotazioni.
        ChannelPerformanceList(performance)

        // Everything above is the period-wide channel list. It is called without best, so its
        // default of null means the "rende di più" badge never appears in this card.
        GestDivider()
        Text("Per struttura", style = GestType.captionSemibold, color = c.textSecondary)
        // Keeps only properties with at least one channel entry that has bookings. A null
        // performance list yields null from any, which orFalse turns into false, so that property
        // is skipped.
        accounting.properties
            .filter { property -> property.performance?.any { it.bookings > 0 }.orFalse }
            .forEach { property -> PropertyLine(dto = property) }

        // The footnote states the threshold of 3 priced bookings per channel, the same number that
        // triggers the warning colour in PerformanceRow.
        Text(
            "«Rende di più» solo con almeno 3 prenotazioni con prezzo per canale " +
                "e almeno due canali a confronto. Le cancellazioni via iCal " +
                "includono i cambi di data.",
            style = GestType.micro,
            color = c.textTertiary,
        )
    }
}

// ---------------------------------------------------------------------------
// Linea per struttura (solo se c'è qualcosa da dire).
// ---------------------------------------------------------------------------

@Composable
private fun PropertyLine(dto: AccountingPropertyDTO) {
    // Colour alias for the property line.
    val c = GestTheme.colors
    // "main" is the first entry in list order with bookings above zero, not one picked by
    // comparing nights.
    val main = dto.performance?.firstOrNull { it.bookings > 0 }
    // Only the channel of the best entry is used. A null best shows the "campione insufficiente"
    // text in place of a channel.
    val best = dto.best?.channel
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
    ) {
        // The trimmed title takes the free width and ellipsizes, so the channel labels to its
        // right keep their full text.
        Text(
            dto.title.trim(),
            style = GestType.caption,
            color = c.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        if (main != null) {
            // Shown only when some channel has bookings. A share of 0.62 becomes 62 through
            // swiftRound(0.62 * 100).
            Text(
                "più notti: ${accountingChannelName(main.channel)} ${swiftRound(main.nightsShare * 100)}%",
                style = GestType.micro,
                color = c.textSecondary,
                maxLines = 1,
            )
        }
        if (best != null) {
            Text(
                "rende di più: ${accountingChannelName(best)}",
                style = GestType.captionSemibold,
                color = GestColor.statusConfirmed,
                maxLines = 1,
            )
        } else {
            Text(
                "campione insufficiente",
                style = GestType.micro,
                color = c.textTertiary,
                maxLines = 1,
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Il mix per canale: elenco, barra di riparto e cifre, con l'etichetta del
// canale che «rende di più».
// ---------------------------------------------------------------------------

@Composable
fun ChannelPerformanceList(performance: List<ChannelPerformanceDTO>, best: BestChannelDTO? = null) {
    // A divider goes between performance rows only. best is passed to every row so each can decide
    // whether to show the badge.
    Column {
        performance.forEachIndexed { index, row ->
            PerformanceRow(row = row, best = best)
            if (index < performance.size - 1) GestDivider()
        }
    }
}

/**
 * Each channel row has three parts: a header with colour dot, name, optional badge and nights with
 * their share; a thin share bar; and four figure columns.
 */
@Composable
private fun PerformanceRow(row: ChannelPerformanceDTO, best: BestChannelDTO?) {
    val c = GestTheme.colors
    Column(
        modifier = Modifier.padding(vertical = GestSpacing.md),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.xs),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
        ) {
            Box(Modifier.size(10.dp).background(GestColor.accountingChannel(row.channel), CircleShape))
            Text(accountingChannelName(row.channel), style = GestType.bodySemibold, color = c.ink)
            // The badge appears only on the row whose channel equals best's. The text says "netto"
            // when by is "netto" and "lordo" for any other value.
            if (best?.channel == row.channel) {
                Text(
                    text = when (best.by) {
                        "netto" -> "rende di più (netto)"
                        else -> "rende di più (lordo)"
                    },
                    modifier = Modifier
                        .background(GestColor.statusConfirmed, CircleShape)
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    style = GestType.micro,
                    color = Color.White,
                )
            }
            // The weighted spacer pushes the nights and share text to the right end of the header.
            Spacer(Modifier.weight(1f))
            // Nights plus their share as a rounded percentage, for example 0.35 shown as 35%.
            Text("${row.nights} notti · ${swiftRound(row.nightsShare * 100)}%", style = GestType.captionSemibold, color = c.ink)
        }
        // Quota di notti del canale.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(5.dp)
                .clip(CircleShape)
                .background(c.border),
        ) {
            // The fill is sized by nightsShare clamped to 0..1, so out-of-range data cannot
            // overflow or go negative. A share of 0.35 on a 300dp bar fills 105dp.
            Box(
                Modifier
                    .width(maxWidth * row.nightsShare.toFloat().coerceIn(0f, 1f))
                    .fillMaxHeight()
                    .background(GestColor.accountingChannel(row.channel), CircleShape),
            )
        }
        // Cifre: sottotitolo in evidenza quando il campione è scarso.
        Row(horizontalArrangement = Arrangement.spacedBy(GestSpacing.md), verticalAlignment = Alignment.Top) {
            // The average stay is formatted to one decimal with Locale.ROOT, which always uses a
            // dot, and the dot is then swapped for a comma: 3.46 becomes "3,5". A null average
            // stay gives no subtitle.
            Fig("Prenotazioni", row.bookings.toString(), Modifier.weight(1f), sub = row.avgStay?.let { "soggiorno medio ${"%.1f".format(Locale.ROOT, it).replace('.', ',')} notti" })
            // A null adr shows an em dash. The subtitle reports how many bookings had a price, for
            // example "su 2 di 5", and priced below 3 turns it to the warning colour.
            Fig(
                "Prezzo medio a notte",
                value = row.adr?.let { formatPrice(it) } ?: "—",
                modifier = Modifier.weight(1f),
                sub = if (row.priced == 0) "nessuna con prezzo" else "su ${row.priced} di ${row.bookings}",
                warn = row.priced < 3,
            )
            // Same pattern for the net value: "condizioni da impostare" when complete is 0,
            // otherwise "su N", with a warning below 3.
            Fig(
                "Netto a notte",
                value = row.netPerNight?.let { formatPrice(it) } ?: "—",
                modifier = Modifier.weight(1f),
                sub = if (row.complete == 0) "condizioni da impostare" else "su ${row.complete}",
                warn = row.complete < 3,
            )
            // A null cancel rate gives no subtitle and no warning. A rate of 0.25 or more is
            // highlighted, so 0.3 shows "30%" in the warning colour.
            Fig(
                "Cancellate",
                value = row.cancelled.toString(),
                modifier = Modifier.weight(1f),
                sub = row.cancelRate?.let { "${swiftRound(it * 100)}%" },
                warn = (row.cancelRate ?: 0.0) >= 0.25,
            )
        }
    }
}

/**
 * A figure column stacks label, value and an optional subtitle; warn changes only the subtitle's
 * colour.
 */
@Composable
private fun Fig(label: String, value: String, modifier: Modifier, sub: String? = null, warn: Boolean = false) {
    // Colour alias for the figure column.
    val c = GestTheme.colors
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Etichette e valori si riducono in scala invece di troncarsi.
        GestFitText(label, style = GestType.micro, color = c.textSecondary, minScale = 0.8f)
        // The value is given no minScale, so it uses whatever GestFitText's default is.
        GestFitText(value, style = GestType.headline, color = c.ink)
        if (sub != null) {
            // The subtitle is drawn only when sub is non-null, so figures without one are a line
            // shorter.
            GestFitText(sub, style = GestType.micro, color = if (warn) GestColor.statusPending else c.textSecondary, minScale = 0.8f)
        }
    }
}

/**
 * Turns a nullable Boolean into false when null, as used by the property filter in
 * HomeChannelsCard.
 */
private val Boolean?.orFalse get() = this ?: false
