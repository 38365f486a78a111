package it.selvitro.gest.ui.home.todo

import it.selvitro.gest.data.model.TodoDTO
import it.selvitro.gest.ui.components.ROME
import it.selvitro.gest.ui.components.parseISOInstant
import it.selvitro.gest.ui.home.platformDisplayName
import it.selvitro.gest.ui.stay.StayTimeline
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/** Logica pura del todo della dashboard: solo derivazioni deterministiche. */

private val shortMonths = listOf("gen", "feb", "mar", "apr", "mag", "giu", "lug", "ago", "set", "ott", "nov", "dic")
/**
 * Both month tables are indexed by month minus one, so every caller must first check that the
 * month is in 1..12.
 */
private val longMonths = listOf("gennaio", "febbraio", "marzo", "aprile", "maggio", "giugno", "luglio", "agosto", "settembre", "ottobre", "novembre", "dicembre")

/** Chiave stabile per uno stato persistito (`homeTodoActions.key`). */
fun todoKey(vararg parts: String): String =
    parts.joinToString("-").lowercase()
        .map { if (it in 'a'..'z' || it in '0'..'9' || it in ":_.-") it else '.' }
        .joinToString("").take(200)

/** "YYYY-MM-DD" -> "15 lug" in italiano. */
fun shortIso(iso: String): String {
    // Parsing goes through the dash-separated parts: "2026-07-05" gives m=7 and d=5, so the result
    // is "5 lug" because toIntOrNull drops leading zeros. Any input without exactly three parts or
    // with a bad month is returned unchanged.
    val c = iso.split("-")
    val m = c.getOrNull(1)?.toIntOrNull()
    val d = c.getOrNull(2)?.toIntOrNull()
    if (c.size != 3 || m == null || d == null || m !in 1..12) return iso
    return "$d ${shortMonths[m - 1]}"
}

/** "2026-07" -> "luglio". */
fun monthLabel(ym: String): String {
    // Only the last two characters are read, so "2026-07" gives 7 and "luglio". A string whose
    // tail is not a number from 1 to 12 is returned as is.
    val m = ym.takeLast(2).toIntOrNull()
    if (m == null || m !in 1..12) return ym
    return longMonths[m - 1]
}

/** Orario in fuso Roma di un timestamp ISO ("14:32"), o "" se non valido. */
fun hhmm(iso: String): String {
    // An unparseable timestamp gives an empty string, and callers concatenate it without checking.
    val inst = parseISOInstant(iso) ?: return ""
    val z = inst.atZone(ROME)
    return z.format(DateTimeFormatter.ofPattern("HH:mm"))
}

/** Costruisce tutte le card "Da fare" dalle fonti live: una card per segnale
 *  concreto, priorita' e tipo guidano l'azione. */
fun homeTodoActions(input: TodoInput, today: LocalDate): List<HomeTodoAction> {
    // Insertion order here is the display order of the cards.
    val actions = mutableListOf<HomeTodoAction>()
    // Maps a property id to its trimmed title and is used to name cleanings. If two listings share
    // an id, the later one wins.
    val titleByPropertyId = input.listings.associate { it.id to it.title.trim() }
    // LocalDate.toString gives "YYYY-MM-DD", the same form as the booking date strings compared
    // below, so plain string equality works.
    val todayKey = today.toString()

    // Sync della vetrina in errore: problema concreto e ripetibile.
    input.todayDetail?.syncErrors.orEmpty().take(4).forEach { error ->
        actions += HomeTodoAction(
            id = todoKey("sync", error.propertyId, error.platform, todayKey),
            kind = TodoKind.Resync(error.propertyId, error.propertyTitle, error.platform, error.syncError, error.lastSyncAt),
            priority = TodoPriority.Urgent,
            icon = TodoIcon.Sync,
            title = "${platformDisplayName(error.platform)} non si aggiorna",
            context = error.propertyTitle.trim() +
                (error.lastSyncAt?.let { " · ultimo tentativo ${hhmm(it)}" }.orEmpty()),
            propertyId = error.propertyId,
            button = "Risincronizza",
        )
    }
    // Richieste da accettare/rifiutare.
    val visiblePendingBookings = input.pendingBookings.take(5)
    // At most five bookings get their own card; the rest are summarised below.
    visiblePendingBookings.forEach { booking ->
        actions += HomeTodoAction(
            id = todoKey("pending", booking.id),
            kind = TodoKind.Confirm(booking),
            priority = TodoPriority.Urgent,
            icon = TodoIcon.Envelope,
            title = "Richiesta da confermare",
            context = listOfNotNull(
                booking.propertyTitle,
                "${shortIso(booking.dateStart)}–${shortIso(booking.dateEnd)}",
                booking.guests?.let { "$it ospiti" },
                booking.priceTotal?.takeIf { it > 0 }?.let { StayTimeline.euro(it) },
            ).joinToString(" · "),
            propertyId = booking.propertyId,
            button = "Conferma",
        )
    }
    // Le richieste oltre quelle mostrate finiscono in una sola card.
    val extra = (input.overviewPending - minOf(visiblePendingBookings.size, 5)).coerceAtLeast(0)
    // For example, overviewPending=8 with 5 visible gives extra=3 and "Altre 3 richieste". The key
    // includes the total, so a new total yields a new key and any saved state for the old card no
    // longer applies.
    if (extra > 0) {
        actions += HomeTodoAction(
            id = todoKey("pending-more", input.overviewPending.toString()),
            kind = TodoKind.ReviewPending(extra),
            priority = TodoPriority.Urgent,
            icon = TodoIcon.Hourglass,
            title = if (extra == 1) "Un'altra richiesta da confermare" else "Altre $extra richieste da confermare",
            context = "Prenotazioni in attesa",
            propertyId = null,
            button = "Vedi richieste",
        )
    }
    // Partenze senza pulizia programmata.
    val detail = input.todayDetail
    val cleanings = input.todayCleanings
    // Both sources are required. If either is missing, neither departure cards nor assignment
    // cards are produced.
    if (detail != null && cleanings != null) {
        // A property counts as covered if it has any cleaning today, whatever its status.
        val plannedIds = cleanings.map { it.propertyId }.toSet()
        // add() returns false for a property already seen, so several departures from one property
        // produce a single card.
        val uncovered = mutableSetOf<String>()
        detail.departures.forEach { departure ->
            if (departure.propertyId !in plannedIds && uncovered.add(departure.propertyId)) {
                actions += HomeTodoAction(
                    id = todoKey("turnover", departure.propertyId, detail.date),
                    kind = TodoKind.ScheduleCleaning(departure.propertyId, departure.propertyTitle, detail.date),
                    priority = TodoPriority.Today,
                    icon = TodoIcon.Sparkles,
                    title = "Partenza senza pulizia",
                    context = "${departure.propertyTitle} · oggi",
                    propertyId = departure.propertyId,
                    button = "Programma pulizia",
                )
            }
        }
        // Pulizie senza assegnatario.
        cleanings.forEach { cleaning ->
            if (cleaning.status == "fatta" || !cleaning.assignee.isNullOrBlank()) return@forEach
            // The fallback label is used when the cleaning's property is not among the listings.
            // Cleanings already marked "fatta", or with a non-blank assignee, never reach this
            // point.
            val property = titleByPropertyId[cleaning.propertyId] ?: "Struttura"
            actions += HomeTodoAction(
                id = todoKey("assign", cleaning.id),
                kind = TodoKind.AssignCleaning(cleaning.id, property),
                priority = TodoPriority.Today,
                icon = TodoIcon.People,
                title = "Pulizia da assegnare",
                context = "$property · oggi",
                propertyId = cleaning.propertyId,
                button = "Assegna",
            )
        }
    }
    // Conversazioni con ospite che aspetta una risposta.
    input.conversations.forEach { conversation ->
        if (conversation.unreadCount <= 0) return@forEach
        // Putting the last message time in the key means a newer message gives a different id. A
        // card previously marked done then gets a fresh state and shows again.
        val anchor = conversation.lastMessageAt.orEmpty()
        actions += HomeTodoAction(
            id = todoKey("reply", conversation.id, anchor),
            kind = TodoKind.Reply(conversation),
            priority = TodoPriority.Today,
            icon = TodoIcon.Bubbles,
            title = if (conversation.unreadCount == 1) "Un messaggio senza risposta"
                else "${conversation.unreadCount} messaggi senza risposta",
            context = "${conversation.guestName ?: "Ospite"} · ${conversation.propertyTitle}",
            propertyId = conversation.propertyId,
            preview = conversation.lastMessagePreview,
            button = "Rispondi",
        )
    }
    // Pre-arrivi con documenti mancanti.
    val tomorrowKey = today.plusDays(1).toString()
    // Arrival dates are compared as ISO strings, whose lexicographic order matches chronological
    // order.
    input.todo?.docsMissing.orEmpty().forEach { missing ->
        val when_ = when (missing.dateStart) {
            todayKey -> "arriva oggi"
            tomorrowKey -> "arriva domani"
            else -> "arriva ${shortIso(missing.dateStart)}"
        }
        // Arrivals on or before tomorrow, including past dates, become Today; later ones become
        // Later.
        actions += HomeTodoAction(
            id = todoKey("docs", missing.bookingId),
            kind = TodoKind.Docs(missing),
            priority = if (missing.dateStart <= tomorrowKey) TodoPriority.Today else TodoPriority.Later,
            icon = TodoIcon.IdCard,
            title = "Documenti degli ospiti mancanti",
            context = "${missing.propertyTitle} · $when_ · ${missing.submitted} di ${missing.expected} compilati",
            propertyId = missing.propertyId,
            button = "Chiedi",
        )
    }
    // Consuntivi tassa di soggiorno da inviare.
    input.todo?.cityTax?.let { cityTax ->
        val month = monthLabel(cityTax.month)
        // With one pending property the card names it and links its propertyId. With several, for
        // example two owing 10.5 and 4, it shows "2 strutture" and the euro total of 14.5, with no
        // propertyId. The key includes the pending count, so a change in that count gives a new
        // card.
        if (cityTax.pending.isNotEmpty()) {
            val totalDue = cityTax.pending.sumOf { it.due }
            val single = cityTax.pending.size == 1
            actions += HomeTodoAction(
                id = todoKey("tax", cityTax.month, cityTax.pending.size.toString()),
                kind = TodoKind.CityTaxSend(cityTax.month),
                priority = TodoPriority.Later,
                icon = TodoIcon.Columns,
                title = "Consuntivo della tassa di soggiorno di $month da inviare",
                context = "${if (single) cityTax.pending[0].title else "${cityTax.pending.size} strutture"} · ${StayTimeline.euro(totalDue)} da versare",
                propertyId = if (single) cityTax.pending[0].propertyId else null,
                button = "Apri consuntivo",
            )
        }
        // Strutture con soggiorni nel mese ma senza tariffa impostata.
        if (cityTax.unsetRates > 0) {
            // This card is independent of the summary card above, so a month can produce both.
            actions += HomeTodoAction(
                id = todoKey("taxrate", cityTax.month),
                kind = TodoKind.CityTaxRates(cityTax.month, cityTax.unsetRates),
                priority = TodoPriority.Later,
                icon = TodoIcon.Euro,
                title = "Tariffa della tassa di soggiorno da impostare",
                context = "${if (cityTax.unsetRates == 1) "Una struttura" else "${cityTax.unsetRates} strutture"} con soggiorni a $month senza tariffa",
                propertyId = null,
                button = "Imposta",
            )
        }
    }
    return actions
}

/** Stato server di una card, con l'esito locale ottimistico in testa.
 *  `Reopened` azzera lo stato anche se il server non l'ha ancora confermato. */
fun stateOf(key: String, todo: TodoDTO?, local: Map<String, LocalTodoOverride>): TodoDTO.State? =
    when (val override = local[key]) {
        // A local reopen hides any server state, even one the server still reports.
        LocalTodoOverride.Reopened -> null
        is LocalTodoOverride.Set -> override.state
        null -> todo?.states?.firstOrNull { it.key == key }
    }

/** "Fatti oggi" per il riepilogo della dashboard: chiavi marcate dal server
 *  oggi (fuso Europe/Rome), ritoccate localmente. */
fun doneTodayCount(todo: TodoDTO?, local: Map<String, LocalTodoOverride>, now: Instant = Instant.now()): Int {
    // The "today" boundary is the calendar day in ROME, not in UTC.
    val today = now.atZone(ROME).toLocalDate()
    val done = mutableSetOf<String>()
    todo?.states.orEmpty().forEach { state ->
        if (state.state != "done") return@forEach
        // States with an unparseable updatedAt are never counted as done today.
        val markedToday = parseISOInstant(state.updatedAt)?.atZone(ROME)?.toLocalDate()?.equals(today) == true
        if (markedToday) done += state.key
    }
    // Local overrides are applied last and win. A Set to "done" adds the key, even if it was not
    // marked today. Reopened, or a Set to any other state, removes it.
    local.forEach { (key, override) ->
        if (override is LocalTodoOverride.Set && override.state.state == "done") done += key else done -= key
    }
    return done.size
}

/** Rinvii del menu card; mattina e lunedi' alle 08:00 in fuso Roma. */
fun snoozeLater(now: Instant, hours: Long): Instant = now.plus(hours, ChronoUnit.HOURS)

/**
 * Moves to the next calendar day in ROME at 08:00. At 00:30 Tuesday the result is Wednesday 08:00,
 * not Tuesday morning.
 */
fun snoozeTomorrowMorning(now: Instant): Instant =
    now.atZone(ROME).toLocalDate().plusDays(1)
        .atTime(LocalTime.of(8, 0)).atZone(ROME).toInstant()

/**
 * Looks for the first Monday 08:00 in ROME that is strictly after now, so the loop ends within
 * eight iterations.
 */
fun snoozeNextMonday(now: Instant): Instant {
    // The search starts from today. A Monday before 08:00 returns that same morning; a Monday
    // after 08:00 moves on to the following Monday.
    var day = now.atZone(ROME).toLocalDate()
    while (true) {
        if (day.dayOfWeek == DayOfWeek.MONDAY) {
            val candidate = day.atTime(LocalTime.of(8, 0)).atZone(ROME).toInstant()
            if (candidate.isAfter(now)) return candidate
        }
        day = day.plusDays(1)
    }
}

/** Instant -> "yyyy-MM-dd'T'HH:mm:ss'Z'" in UTC, senza frazioni. */
fun isoUtc(i: Instant): String =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC).format(i)

/** Etichetta di una scadenza di rinvio nel menu card rinviata. */
fun untilLabel(iso: String): String {
    // An unparseable value gives an empty label. Otherwise the weekday and month names come out
    // abbreviated in Italian, followed by the ROME time.
    val i = parseISOInstant(iso) ?: return ""
    return i.atZone(ROME).format(DateTimeFormatter.ofPattern("EEE d MMM, HH:mm", Locale.ITALIAN))
}

/** Costo pulizia tollerante alla virgola. */
fun cleaningCost(text: String): Double? = text.trim().replace(',', '.').toDoubleOrNull()
