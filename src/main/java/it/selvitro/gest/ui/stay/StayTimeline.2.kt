package it.selvitro.gest.ui.stay

import it.selvitro.gest.data.model.AvailabilityBody
import it.selvitro.gest.data.model.CalendarDayDTO
import it.selvitro.gest.data.model.CalendarPropertyDTO

/**
 * Tap on a price cell. A second tap on another day of the same property, while a single day is
 * selected, extends the selection to the range between the anchor and [day]; tapping the only
 * selected day again clears the selection; any other tap selects [day] alone and anchors it.
 * Returns the new selection and the new anchor.
 */
fun priceTap(selection: StaySelection?, anchor: String?, pid: String, day: String): Pair<StaySelection?, String?> =
    if (selection != null && selection.propertyId == pid && anchor != null &&
        selection.from == selection.to && day != anchor
    ) {
        // ISO yyyy-MM-dd strings sort the same as dates, so minOf/maxOf give a range in order
        // whichever side was tapped first. The anchor is kept, but from then on from != to, so the
        // next tap starts a new single day.
        StaySelection(pid, minOf(anchor, day), maxOf(anchor, day)) to anchor
    } else if (selection != null && selection.propertyId == pid &&
        selection.from == day && selection.to == day
    ) {
        // Clearing the anchor too means the next tap cannot extend from a day that is no longer
        // selected.
        null to null
    } else {
        StaySelection(pid, day, day) to day
    }

/** Footer totals over all rows: booked, free and manually closed nights plus the revenue of the bars. */
fun footerTotals(rows: List<StayRow>): FooterTotals {
    val booked = rows.sumOf { row -> row.nights.count { it.isBooked } }
    val free = rows.sumOf { it.freeNights }
    val closed = rows.sumOf { row -> row.nights.count { it.isClosedManual } }
    val revenue = rows.sumOf { row ->
        row.bars.sumOf { bar -> (StayTimeline.perNight(bar.booking) ?: 0.0) * (bar.end - bar.start) }
    }
    return FooterTotals(booked, free, closed, revenue)
}

/** Stats of one day column: occupied rows, arrivals and departures of non-cancelled bookings. */
fun dayStats(rows: List<StayRow>, index: Int, day: String): DayStats {
    // Cancelled bookings drop out of arrivals and departures only; occupancy comes from the night
    // flags.
    val active = rows.flatMap { row -> row.property.bookings.filter { it.status != "cancelled" } }
    // Rows with fewer nights than the column index count as not occupied instead of throwing.
    val occupied = rows.count { index < it.nights.size && it.nights[index].isOccupied }
    val arrivals = active.count { it.dateStart == day }
    val departures = active.count { it.dateEnd == day }
    return DayStats(occupied, arrivals, departures)
}

/** Every ISO day from [from] to [to], both included; empty when either side is unparseable. */
fun expandDateRange(from: String, to: String): Set<String> {
    // When from is after to, the loop never runs and the result is empty. LinkedHashSet keeps the
    // days in calendar order.
    var date = StayTimeline.parseDay(from) ?: return emptySet()
    val end = StayTimeline.parseDay(to) ?: return emptySet()
    val out = LinkedHashSet<String>()
    while (!date.isAfter(end)) {
        out.add(date.toString())
        date = date.plusDays(1)
    }
    return out
}

/**
 * Applies an availability edit locally to the days in [dates]; null arguments keep the current
 * value, [resetPrice] clears the price.
 */
fun applyAvailabilityPatch(
    p: CalendarPropertyDTO,
    dates: Set<String>,
    isAvailable: Boolean?,
    price: Double?,
    resetPrice: Boolean,
    minStay: Int?,
): CalendarPropertyDTO =
    p.copy(
        days = p.days.map { d ->
            if (d.date in dates) {
                // resetPrice wins over a given price. Edited days are rebuilt with "gest" as the
                // last field.
                CalendarDayDTO(
                    d.date,
                    isAvailable ?: d.isAvailable,
                    if (resetPrice) null else price ?: d.price,
                    minStay ?: d.minStay,
                    "gest",
                )
            } else {
                d
            }
        },
    )

/** Puts back the days saved in [snapshot], matched by date. */
fun restoreDays(p: CalendarPropertyDTO, snapshot: List<CalendarDayDTO>): CalendarPropertyDTO {
    // When the snapshot repeats a date, the last one wins. Days missing from the snapshot keep
    // their current value.
    val byDate = snapshot.associateBy { it.date }
    return p.copy(days = p.days.map { byDate[it.date] ?: it })
}

/** Request body for an availability edit of one property over [from]..[to]. */
fun availabilityBody(
    propertyId: String,
    from: String,
    to: String,
    isAvailable: Boolean?,
    price: Double?,
    resetPrice: Boolean,
    minStay: Int?,
): AvailabilityBody =
    AvailabilityBody(
        listOf(propertyId),
        from,
        to,
        isAvailable,
        if (resetPrice) null else price,
        minStay,
        if (resetPrice) true else null,
    )
