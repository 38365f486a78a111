package it.selvitro.gest.ui.calendar

import it.selvitro.gest.data.model.CalendarPropertyDTO
import it.selvitro.gest.ui.stay.StaySelection
import it.selvitro.gest.ui.stay.StayTimeline
import java.time.DayOfWeek
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Ampiezza della griglia prezzi: 2 settimane, fissa. */
internal const val CALENDAR_SPAN = 14

/** Indice della settimana massima. */
internal fun calendarMaxWeek(
    windowFrom: String,
    windowTo: String,
    span: Int = CALENDAR_SPAN,
): Int {
    // Inclusive day count of the window. An unparseable window counts as one day.
    val total = (StayTimeline.offset(windowFrom, windowTo) ?: 0) + 1
    // Only full weeks past the first span count. A 28-day window gives (28 - 14) / 7 = 2, so weeks
    // 0..2. Windows shorter than the span clamp to 0.
    return maxOf(0, (total - span) / 7)
}

/** Giorni della settimana [week] come stringhe ISO. */
internal fun calendarWeekDays(
    windowFrom: String,
    week: Int,
    span: Int = CALENDAR_SPAN,
): List<String> {
    // An unparseable window start yields no days rather than a shifted grid.
    val from = StayTimeline.parseDay(windowFrom)?.plusDays(week * 7L)?.toString() ?: return emptyList()
    return StayTimeline.days(from, span)
}

/** Etichetta mese della settimana — "Ottobre 2026" o "Settembre – Ottobre 2026". */
internal fun calendarMonthTitle(a: String, b: String): String {
    val f = StayTimeline.parseDay(a) ?: return ""
    val l = StayTimeline.parseDay(b) ?: return ""
    val locale = Locale.ITALIAN
    fun name(d: java.time.LocalDate) = d.format(DateTimeFormatter.ofPattern("LLLL yyyy", locale))
        .replaceFirstChar { it.titlecase(locale) }
    val ff = name(f)
    val lf = name(l)
    // If both ends fall in the same month and year, the single label is used. Otherwise only the
    // last month carries the year, e.g. "Settembre – Ottobre 2026".
    if (ff == lf) return ff
    val firstMonth = f.format(DateTimeFormatter.ofPattern("LLLL", locale))
        .replaceFirstChar { it.titlecase(locale) }
    return "$firstMonth – $lf"
}

// ─── Selezione prezzi ───

/** Notti selezionabili dell'intervallo: giorni non bloccati da fonti esterne, oppure prenotati. */
internal fun priceNights(p: CalendarPropertyDTO, sel: StaySelection): List<PriceNight> {
    // Nights from sel.from through sel.to inclusive. If the offset fails, only sel.from is
    // returned.
    val nights = StayTimeline.days(sel.from, (StayTimeline.offset(sel.from, sel.to) ?: 0) + 1)
    fun blocked(s: String): Boolean = p.days.any {
        // Unavailable days from "gest" or "manual" never count as blocked.
        !it.isAvailable && it.source !in setOf("gest", "manual") && it.date == s
    }
    fun booked(s: String): Boolean = p.bookings.any {
        // Check-out day excluded. ISO date strings compare correctly as text. Cancelled bookings
        // are ignored.
        it.status != "cancelled" && it.dateStart <= s && s < it.dateEnd
    }
    return nights
        .filter { !blocked(it) || booked(it) } // un giorno bloccato resta selezionabile solo se prenotato
        .map { day ->
            val dow = StayTimeline.parseDay(day)?.dayOfWeek
            PriceNight(
                day = day,
                price = StayTimeline.listPrice(p.days.firstOrNull { it.date == day }?.price),
                weekend = dow == DayOfWeek.FRIDAY || dow == DayOfWeek.SATURDAY,
            )
        }
}

/** Parsa il prezzo digitato: numero (virgola o punto) entro (0, 100000); altrimenti null. */
internal fun parsePriceInput(text: String): Double? {
    val n = text.replace(',', '.').trim().toDoubleOrNull()
    // Rejects 0, negatives, 100000 and up, and non-numeric text.
    return n?.takeIf { it > 0 && it < 100_000 }
}

/**
 * Giorni da salvare: al prezzo digitato se non è null, altrimenti ricalcola (+N% / calcolo
 * automatico) SOLO i giorni con prezzo — i giorni senza prezzo restano invariati.
 * Arrotondato a intero.
 */
internal fun priceTargets(
    nights: List<PriceNight>,
    typed: Double?,
    percent: Int,
    weekendBoost: Boolean,
): List<Pair<String, Double?>> = nights.map { n ->
    val base = typed ?: when {
        // A percent change takes precedence. The weekend boost still applies afterwards: 100 at
        // +10% on a weekend gives 110 * 1.2 = 132.
        percent != 0 && n.price != null -> n.price * (1 + percent / 100.0)
        weekendBoost && n.price != null -> n.price // la spinta weekend sotto la alza
        else -> null
    }
    val withBoost = when {
        base == null -> null
        weekendBoost && n.weekend -> base * 1.2 // calcolo automatico: +20% weekend
        else -> base
    }
    // Rounded to the nearest whole number with Math.round. A null stays null, so the day is left
    // unchanged.
    n.day to withBoost?.let { Math.round(it).toDouble() }
}

/** Numero di giorni senza prezzo lasciati invariati. */
internal fun priceUntouched(
    nights: List<PriceNight>,
    typed: Double?,
    percent: Int,
    weekendBoost: Boolean,
): Int = if (typed == null && (percent != 0 || weekendBoost)) nights.count { it.price == null } else 0

/**
 * Giorni consecutivi con stesso prezzo fusi in tratti from → to.
 */
internal fun priceRuns(targets: List<Pair<String, Double?>>): List<PriceRun> {
    val out = mutableListOf<PriceRun>()
    for ((day, price) in targets) {
        val run = out.lastOrNull()
        // Merges only for an equal price on the next calendar day. Gaps from filtered nights start
        // a new run. Null prices also merge.
        if (run != null && run.price == price && StayTimeline.offset(run.to, day) == 1) {
            out[out.lastIndex] = run.copy(to = day)
        } else {
            out.add(PriceRun(day, day, price))
        }
    }
    return out
}

/** Titolo breve di un'unità: l'ultima parte dopo " — " se è un nome di stanza o è corta,
 *  altrimenti la prima. */
internal fun priceBarTitle(t: String): String {
    val parts = t.split(" — ")
    if (parts.size < 2) return t
    val unit = parts.last()
    // "Villa — Stanza blu" gives "Stanza blu". A non-room suffix longer than 18 characters falls
    // back to the first part.
    return if (Regex("^(stanza|camera|suite|room)\\b", RegexOption.IGNORE_CASE).containsMatchIn(unit)
        || unit.length <= 18
    ) unit else parts[0]
}

/** Etichetta dell'intervallo selezionato: data singola o "da → a". */
internal fun priceSelectionLabel(sel: StaySelection): String =
    if (sel.from == sel.to) StayTimeline.shortDay(sel.from)
    else "${StayTimeline.shortDay(sel.from)} → ${StayTimeline.shortDay(sel.to)}"
