package it.selvitro.gest.ui.stay

import androidx.compose.ui.graphics.Color
import it.selvitro.gest.data.model.CalendarBookingDTO
import it.selvitro.gest.data.model.CalendarDayDTO
import it.selvitro.gest.data.model.CalendarPropertyDTO
import it.selvitro.gest.data.model.ChannelKey
import it.selvitro.gest.ui.components.formatPrice
import it.selvitro.gest.ui.components.otaGuestName
import it.selvitro.gest.ui.theme.GestColor
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import it.selvitro.gest.data.model.AvailabilityBody

object StayTimeline {

    // ───────── Calcoli puri ─────────

    /** Costruisce le righe timeline per i giorni mostrati a partire dal primo. */
    fun rows(
        properties: List<CalendarPropertyDTO>,
        days: List<String>,
    ): List<StayRow> {
        // An empty day list yields no rows at all, not empty rows per property.
        val start = days.firstOrNull() ?: return emptyList()
        return properties.map { prop ->
            val activeBookings = prop.bookings.filter { it.status != "cancelled" }
            val cells = days.map { day ->
                val cal: CalendarDayDTO? = prop.days.find { it.date == day }
                // Dates compare as ISO yyyy-MM-dd strings, so string order matches date order. The
                // range is half-open, so the checkout day is not booked.
                val bookingOnDay = activeBookings.find { day >= it.dateStart && day < it.dateEnd }
                when {
                    bookingOnDay != null -> Night.Booked(
                        price = cal?.price?.takeIf { it > 0 },
                    )
                    // Chiusura da canale esterno (sorgente diversa da gest/manual).
                    cal != null && !cal.isAvailable && cal.source !in setOf("gest", "manual") ->
                        Night.ClosedChannel(source = cal.source)
                    // Chiusura Gest/manual.
                    cal != null && !cal.isAvailable -> Night.ClosedManual(
                        price = cal.price?.takeIf { it > 0 },
                    )
                    // Giorno libero (con o senza riga DB).
                    else -> Night.Free(price = cal?.price?.takeIf { it > 0 })
                }
            }
            // Bookings whose dates fail to parse get no bar, though their nights still count as
            // booked cells.
            val bars = activeBookings.mapNotNull { b ->
                val s = offset(start, b.dateStart) ?: return@mapNotNull null
                val e = offset(start, b.dateEnd) ?: return@mapNotNull null
                // Centro colonna: checkin e checkout a metà della cella (X+0.5)
                val spanStart = s + 0.5
                val spanEnd = e + 0.5
                // Drop bars lying wholly outside the window, otherwise clip them. With 7 days and
                // offsets -3 and 2, the span is -2.5 to 2.5, drawn from 0 to 2.5 with clippedLeft
                // set.
                if (spanEnd <= 0 || spanStart >= days.size) return@mapNotNull null
                StayBar(
                    booking = b,
                    start = max(0.0, spanStart),
                    end = min(days.size.toDouble(), spanEnd),
                    clippedLeft = spanStart < 0,
                    clippedRight = spanEnd > days.size,
                )
            }
            StayRow(property = prop, nights = cells, bars = bars)
        }
    }

    /** Prezzo riga lista solo se > 0. */
    fun listPrice(p: Double?): Double? = if (p != null && p > 0) p else null

    /**
     * Colore barra prenotazione: per i canali usa il colore brand OTA, per il
     * diretto usa il colore passato in `direct`.
     */
    fun barColor(c: ChannelKey, direct: Color = GestColor.light.channelDirectBar): Color =
        if (c == ChannelKey.Direct) direct else GestColor.channel(c)

    /** Colore brand della sorgente (Airbnb, Booking, altri). */
    fun sourceColor(s: String): Color = when (s) {
        "booking" -> GestColor.channelBooking
        "airbnb" -> GestColor.channelAirbnb
        else -> GestColor.channelOther
    }

    fun sourceName(s: String): String = when (s) {
        "booking" -> "Booking.com"
        "airbnb" -> "Airbnb"
        "holidu" -> "Holidu"
        "vrbo" -> "Vrbo"
        else -> "un altro canale"
    }

    fun offset(from: String, to: String): Int? {
        val a = parseDay(from) ?: return null
        val b = parseDay(to) ?: return null
        // A negative result means `to` falls before `from`.
        return ChronoUnit.DAYS.between(a, b).toInt()
    }

    fun days(from: String, count: Int): List<String> {
        val start = parseDay(from) ?: return emptyList()
        // Zero or negative count gives an empty list. Output uses the same ISO form that parseDay
        // reads.
        return (0 until count).map { start.plusDays(it.toLong()).toString() }
    }

    /**
     * Falls back to the stored night count only when either date fails to parse.
     */
    fun nights(b: CalendarBookingDTO): Int =
        offset(b.dateStart, b.dateEnd) ?: b.nights

    fun perNight(b: CalendarBookingDTO): Double? {
        val total = b.priceTotal?.takeIf { it > 0 } ?: return null
        val n = nights(b)
        // A total of 300 over 3 nights gives 100. Zero or negative nights yield null rather than
        // dividing.
        return if (n > 0) total / n else null
    }

    fun euro(v: Double): String = formatPrice(v)

    fun guestName(b: CalendarBookingDTO): String = otaGuestName(b.guestName, b.channel)

    // ───────── Formattazione date (it-IT) ─────────
    // Locale italiano esplicito, indipendente dal locale di sistema.

    private val italianLocale: Locale = Locale.ITALIAN

    private fun fmt(d: LocalDate, pattern: String): String =
        d.format(DateTimeFormatter.ofPattern(pattern, italianLocale))

    private fun capitalizeWords(s: String): String =
        s.split(' ').joinToString(" ") { w ->
            if (w.isEmpty()) w else w[0].titlecase(italianLocale) + w.substring(1)
        }

    /**
     * Accepts only ISO yyyy-MM-dd. Any other input gives null instead of throwing.
     */
    fun parseDay(s: String): LocalDate? = runCatching { LocalDate.parse(s) }.getOrNull()

    fun weekday(d: LocalDate): String =
        fmt(d, "EEE").uppercase(italianLocale)

    fun dayNumber(d: LocalDate): String = fmt(d, "dd")

    fun longDay(d: LocalDate): String = capitalizeWords(fmt(d, "EEEE d MMMM"))

    fun shortDay(s: String): String {
        val d = parseDay(s) ?: return "—"
        return fmt(d, "EEE d MMM")
    }

    fun range(a: String, b: String): String {
        val da = parseDay(a) ?: return ""
        val db = parseDay(b) ?: return ""
        // Only the start date is capitalized, and the month appears only on the end date.
        return "${capitalizeWords(fmt(da, "EEE d"))} – ${fmt(db, "EEE d MMMM")}"
    }

    fun isWeekend(d: LocalDate): Boolean =
        d.dayOfWeek == DayOfWeek.SATURDAY || d.dayOfWeek == DayOfWeek.SUNDAY

    /**
     * The default reads the system clock at each call.
     */
    fun isToday(day: String, today: LocalDate = LocalDate.now()): Boolean =
        parseDay(day) == today
}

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
        row.bars.sumOf { bar ->
            val shown = (bar.end - bar.start) - (if (bar.clippedLeft) 0.5 else 0.0) + (if (bar.clippedRight) 0.5 else 0.0)
            (StayTimeline.perNight(bar.booking) ?: 0.0) * shown
        }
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
