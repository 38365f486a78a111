/*
 * Draws the stay calendar: a fixed name column beside a horizontally scrolling day area where
 * header and property rows scroll together, plus filter chips, a period-selection banner and a
 * totals footer. The grid holds only which cell's menu is open; all other state comes in as
 * parameters, and every tap leaves as a StayAction through onAction or a day through onDay. Cells
 * are keyed by property id and day, and that key ties together the busy spinner, the open menu and
 * the test tags. Booking bars are laid over each row's cells by offset, in whole cell widths.
 */
package it.selvitro.gest.ui.stay

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import it.selvitro.gest.data.model.PropertyDTO
import it.selvitro.gest.ui.components.GestAsyncPhoto
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

/**
 * Griglia strutture × giorni: una riga per struttura con le sue notti e le strisce delle
 * prenotazioni. [rows] sono le righe mostrate (filtrate), [allRows] tutte: le statistiche di
 * testata contano sempre tutte le strutture. In [priceMode] ogni tocco è un [StayAction.PriceTap]
 * e [priceSelection] evidenzia l'intervallo scelto; altrimenti un tocco apre il menu della
 * cella (prezzo, chiudi/riapri, periodo) o, su una notte prenotata, la prenotazione.
 */
@Composable
fun StayTimelineGrid(
    rows: List<StayRow>,
    days: List<String>,
    allRows: List<StayRow>,
    listings: List<PropertyDTO>,
    busyCell: String?,
    selecting: Pair<String, String>?,
    emptyText: String,
    onDay: (String) -> Unit,
    compact: Boolean,
    priceMode: Boolean = false,
    priceSelection: StaySelection? = null,
    onAction: (StayAction) -> Unit,
) {
    val c = GestTheme.colors
    // With no rows or no days only the empty text is drawn, and nothing else is laid out.
    if (rows.isEmpty() || days.isEmpty()) {
        Text(
            emptyText,
            style = GestType.footnote,
            color = c.textSecondary,
            modifier = Modifier.padding(vertical = GestSpacing.lg).testTag("stay-empty"),
        )
        return
    }
    // Compact mode narrows cells and the name column; row and header heights stay fixed so both
    // columns line up row by row.
    val cellW = if (compact) 44.dp else 56.dp
    val nameW = if (compact) 92.dp else 140.dp
    val rowH = 52.dp
    val headerH = 56.dp
    // Cover URLs by property id, rebuilt only when listings changes; with duplicate ids the last
    // wins, and a property without a listing gets null.
    val covers = remember(listings) { listings.associate { it.id to it.coverImageUrl } }
    // Key of the cell whose menu is open, or null; one shared value means at most one menu is open
    // across the grid.
    var menuCell by remember { mutableStateOf<String?>(null) }

    Row(Modifier.fillMaxWidth()) {
        // Colonna fissa con i nomi delle strutture.
        Column(Modifier.width(nameW)) {
            // An empty box of header height keeps the first name level with the first row of
            // cells.
            Box(Modifier.height(headerH))
            rows.forEach { row ->
                Row(
                    Modifier.height(rowH).fillMaxWidth().padding(end = GestSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
                ) {
                    if (!compact) {
                        GestAsyncPhoto(covers[row.property.propertyId], Modifier.size(28.dp).background(c.border, CircleShape))
                    }
                    Text(
                        row.property.title,
                        style = GestType.footnoteMedium,
                        color = c.ink,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // Giorni: testata e righe scorrono insieme.
        Column(Modifier.weight(1f).horizontalScroll(rememberScrollState())) {
            // The header iterates days, while each cell row iterates row.nights and reads days at
            // the same index, so every row's nights must align with days and be no longer than it.
            Row {
                days.forEachIndexed { index, day ->
                    val date = StayTimeline.parseDay(day)
                    // Stats use allRows, not the filtered rows, so the header reads 3/8 even when
                    // a filter shows only two properties.
                    val stats = dayStats(allRows, index, day)
                    val today = StayTimeline.isToday(day)
                    // Today's header is filled navy with white text; tapping any header passes its
                    // day string to onDay.
                    Column(
                        Modifier
                            .size(cellW, headerH)
                            .background(if (today) c.navy else Color.Transparent, RoundedCornerShape(8.dp))
                            .clickable { onDay(day) }
                            .testTag("stay-day-$day"),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        val ink = if (today) Color.White else c.ink
                        // An unparseable day shows no weekday and its raw string in place of the
                        // number.
                        Text(date?.let { StayTimeline.weekday(it) } ?: "", style = GestType.micro, color = ink)
                        Text(date?.let { StayTimeline.dayNumber(it) } ?: day, style = GestType.bodySemibold, color = ink)
                        Text("${stats.occupied}/${allRows.size}", style = GestType.micro, color = if (today) Color.White else c.textTertiary)
                    }
                }
            }
            rows.forEach { row ->
                val pid = row.property.propertyId
                Box(Modifier.height(rowH)) {
                    Row {
                        row.nights.forEachIndexed { index, night ->
                            val day = days[index]
                            // The dash-joined key must match busyCell and menuCell exactly for the
                            // spinner and menu to appear here.
                            val key = "$pid-$day"
                            // A day that cannot be parsed is treated as a weekday.
                            val weekend = StayTimeline.parseDay(day)?.let { StayTimeline.isWeekend(it) } == true
                            // A cell is outlined when it lies in the price selection or is the
                            // start cell of a period being chosen on this property.
                            val picked = priceSelection?.contains(pid, day) == true ||
                                (selecting?.first == pid && selecting.second == day)
                            Box(
                                Modifier
                                    .size(cellW, rowH)
                                    .padding(1.dp)
                                    .background(cellColor(night, weekend, c.card, c.surfaceRaised), RoundedCornerShape(4.dp))
                                    .border(if (picked) GestBorder.emphasis else GestBorder.hairline, if (picked) c.signature else c.border, RoundedCornerShape(4.dp))
                                    .clickable(enabled = busyCell != key) {
                                        // Order matters: price mode takes every tap, an open
                                        // selection on this property ends at the tapped day, a
                                        // booked night opens its booking, a channel-closed night
                                        // ignores the tap and anything else opens the cell menu.
                                        // Taps are disabled while this cell is busy.
                                        when {
                                            priceMode -> onAction(StayAction.PriceTap(pid, day))
                                            selecting?.first == pid -> onAction(StayAction.SelectTo(pid, day))
                                            // The booking is matched by its range, start inclusive
                                            // and end exclusive, skipping cancelled ones;
                                            // comparing day strings directly requires them to
                                            // share one sortable format. No match means the tap
                                            // does nothing.
                                            night is Night.Booked -> row.property.bookings
                                                .firstOrNull { it.status != "cancelled" && day >= it.dateStart && day < it.dateEnd }
                                                ?.let { onAction(StayAction.OpenBooking(it.id)) }
                                            night is Night.ClosedChannel -> {}
                                            else -> menuCell = key
                                        }
                                    }
                                    .testTag("stay-cell-$key"),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The stripe is drawn first, so the price or spinner still shows
                                // on top of it.
                                if (night is Night.ClosedManual) {
                                    StripeFill(c.textTertiary.copy(alpha = 0.35f), Modifier.fillMaxSize())
                                }
                                when {
                                    // The spinner replaces the price while this cell is busy;
                                    // channel-closed nights show Chiuso in their source colour
                                    // instead.
                                    busyCell == key -> CircularProgressIndicator(Modifier.size(14.dp), color = c.ink, strokeWidth = 2.dp)
                                    night is Night.ClosedChannel -> Text("Chiuso", style = GestType.micro, color = StayTimeline.sourceColor(night.source))
                                    else -> nightPrice(night)?.let {
                                        Text(StayTimeline.euro(it), style = GestType.micro, color = c.textSecondary, maxLines = 1)
                                    }
                                }
                                // Every cell composes its own menu, but only the one whose key
                                // equals menuCell expands; dismissing clears menuCell.
                                DropdownMenu(expanded = menuCell == key, onDismissRequest = { menuCell = null }) {
                                    // The menu closes before the action is forwarded, whatever the
                                    // handler does next.
                                    fun pick(action: StayAction) {
                                        menuCell = null
                                        onAction(action)
                                    }
                                    DropdownMenuItem(
                                        text = { Text("Modifica prezzo") },
                                        onClick = { pick(StayAction.EditPrice(pid, day)) },
                                        modifier = Modifier.testTag("stay-menu-price"),
                                    )
                                    // A manually closed night offers reopening and any other night
                                    // offers closing; tapping a booked or channel-closed night
                                    // never opens this menu.
                                    if (night is Night.ClosedManual) {
                                        DropdownMenuItem(
                                            text = { Text("Riapri la data") },
                                            onClick = { pick(StayAction.Reopen(pid, day)) },
                                            modifier = Modifier.testTag("stay-menu-reopen"),
                                        )
                                    } else {
                                        DropdownMenuItem(
                                            text = { Text("Chiudi la data") },
                                            onClick = { pick(StayAction.Block(pid, day)) },
                                            modifier = Modifier.testTag("stay-menu-block"),
                                        )
                                    }
                                    DropdownMenuItem(
                                        text = { Text("Seleziona un periodo da qui") },
                                        onClick = { pick(StayAction.SelectFrom(pid, day)) },
                                        modifier = Modifier.testTag("stay-menu-select"),
                                    )
                                }
                            }
                        }
                    }
                    // Strisce delle prenotazioni (fuori dalla modalità prezzi, dove coprirebbero
                    // i prezzi delle notti prenotate).
                    if (!priceMode) {
                        // Drawn after the cells in the same Box, bars sit on top and take taps
                        // where they overlap. Unclipped ends are inset 4dp, clipped ones run
                        // flush: compact, start 2, end 5, both unclipped gives x = 44×2+4 = 92dp
                        // and width 44×3−8 = 124dp.
                        row.bars.forEach { bar ->
                            val left = if (bar.clippedLeft) 0.dp else 4.dp
                            val right = if (bar.clippedRight) 0.dp else 4.dp
                            // Offset 10dp and height rowH minus 20dp centre a 32dp bar in the 52dp
                            // row.
                            Box(
                                Modifier
                                    .offset(x = cellW * bar.start.toFloat() + left, y = 10.dp)
                                    .width(cellW * (bar.end - bar.start).toFloat() - left - right)
                                    .height(rowH - 20.dp)
                                    .background(StayTimeline.barColor(bar.booking.channel, c.channelDirectBar), RoundedCornerShape(8.dp))
                                    .clickable { onAction(StayAction.OpenBooking(bar.booking.id)) }
                                    .padding(horizontal = 6.dp)
                                    .testTag("stay-bar-${bar.booking.id}"),
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                Text(
                                    StayTimeline.guestName(bar.booking),
                                    style = GestType.micro,
                                    color = Color.White,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The when has no else branch, so a new Night kind stops compilation here until it is handled.
 */
private fun nightPrice(n: Night): Double? = when (n) {
    is Night.Free -> n.price
    is Night.Booked -> n.price
    is Night.ClosedManual -> n.price
    is Night.ClosedChannel -> null
}

/**
 * Channel-closed nights take a faint tint of their source colour whatever the day; all others use
 * weekendFill on weekends and card otherwise.
 */
private fun cellColor(n: Night, weekend: Boolean, card: Color, weekendFill: Color): Color = when (n) {
    is Night.ClosedChannel -> StayTimeline.sourceColor(n.source).copy(alpha = 0.12f)
    else -> if (weekend) weekendFill else card
}

/** Chip filtro della timeline, con pallino colorato e conteggio facoltativi. */
@Composable
fun StayTimelineChip(
    label: String,
    dot: Color?,
    count: Int?,
    selected: Boolean,
    testTag: String,
    onClick: () -> Unit,
) {
    // A selected chip gets a navy fill and border with white text; the dot and count are each left
    // out when null.
    val c = GestTheme.colors
    val shape = RoundedCornerShape(GestRadius.pill)
    Row(
        Modifier
            .background(if (selected) c.navy else c.card, shape)
            .border(GestBorder.hairline, if (selected) c.navy else c.border, shape)
            .clickable(onClick = onClick)
            .testTag(testTag)
            .padding(horizontal = GestSpacing.md, vertical = GestSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.xs),
    ) {
        dot?.let { Box(Modifier.size(7.dp).background(it, CircleShape)) }
        Text(label, style = GestType.footnoteMedium, color = if (selected) Color.White else c.ink)
        count?.let { Text(it.toString(), style = GestType.captionSemibold, color = if (selected) Color.White else c.textSecondary) }
    }
}

/** Avviso durante la scelta di un periodo: struttura, giorno di partenza e Annulla. */
@Composable
fun StayTimelineSelectingBanner(title: String, from: String, onCancel: () -> Unit) {
    val c = GestTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .background(c.signature.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
            .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.md)
            .testTag("stay-selecting"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title, the start day through shortDay and a hint share the width; only the Annulla
        // text is clickable.
        Text(
            "$title · dal ${StayTimeline.shortDay(from)}: tocca l'ultimo giorno",
            style = GestType.footnote,
            color = c.ink,
            modifier = Modifier.weight(1f),
        )
        Text(
            "Annulla",
            style = GestType.footnoteMedium,
            color = c.accentBlue,
            modifier = Modifier.clickable(onClick = onCancel).testTag("stay-selecting-cancel"),
        )
    }
}

/** Totali sotto la griglia: notti prenotate, libere, chiuse e venduto. */
@Composable
fun StayTimelineFooter(rows: List<StayRow>) {
    val c = GestTheme.colors
    // Totals cover exactly the rows the caller passes, not necessarily the grid's allRows.
    val t = footerTotals(rows)
    Row(
        Modifier.fillMaxWidth().testTag("stay-footer"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
    ) {
        // Each count follows a swatch that copies its cell look: the bar colour for booked, a
        // bordered box for free, a stripe for closed.
        Box(Modifier.size(14.dp, 10.dp).background(c.channelDirectBar, RoundedCornerShape(3.dp)))
        Text("${t.booked} prenotate", style = GestType.caption, color = c.textSecondary)
        Box(Modifier.size(14.dp, 10.dp).border(GestBorder.hairline, c.border, RoundedCornerShape(3.dp)))
        Text("${t.free} libere", style = GestType.caption, color = c.textSecondary)
        StayTimelineFooterStripe(c)
        Text("${t.closed} chiuse", style = GestType.caption, color = c.textSecondary)
        // weight takes the leftover width, so End alignment pushes the sold amount to the right
        // edge.
        Text(
            StayTimeline.euro(t.sold),
            style = GestType.captionSemibold,
            color = GestColor.statusConfirmed,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.End,
        )
    }
}
