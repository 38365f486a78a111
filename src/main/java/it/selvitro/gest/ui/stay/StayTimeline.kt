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
                        Night.ClosedChannel(channel = cal.source)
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
                // offsets -3 and 2, the span is -2.5 to 2.5, drawn from 0 to 2.5 with clippedStart
                // set.
                if (spanEnd <= 0 || spanStart >= days.size) return@mapNotNull null
                StayBar(
                    booking = b,
                    startSlot = max(0.0, spanStart),
                    endSlot = min(days.size.toDouble(), spanEnd),
                    clippedStart = spanStart < 0,
                    clippedEnd = spanEnd > days.size,
                )
            }
            StayRow(property = prop, cells = cells, bars = bars)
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
