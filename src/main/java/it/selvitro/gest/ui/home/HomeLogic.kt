package it.selvitro.gest.ui.home

import it.selvitro.gest.data.ApiError
import it.selvitro.gest.data.model.AccountingTotalsDTO
import it.selvitro.gest.data.model.ChannelKey
import it.selvitro.gest.data.model.ConversationRowDTO
import it.selvitro.gest.data.model.MonthlyEarningsDTO
import it.selvitro.gest.data.model.OccupancyCountDTO
import it.selvitro.gest.data.model.OverviewBookingSourcesDTO
import it.selvitro.gest.data.model.OverviewHomeGuestDTO
import it.selvitro.gest.data.model.OverviewHomePropertyDTO
import it.selvitro.gest.data.model.OverviewHomeRevenueDTO
import it.selvitro.gest.data.model.OverviewHomeUnpricedDTO
import it.selvitro.gest.data.model.OverviewOccupancyDTO
import it.selvitro.gest.data.model.PropertyDTO
import it.selvitro.gest.ui.components.ROME
import it.selvitro.gest.ui.components.formatPrice
import it.selvitro.gest.ui.components.parseISOInstant
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Con dati già caricati un errore non sostituisce la schermata: resta lo stato e torna solo
 * il messaggio. Altrimenti lo stato diventa NoOrg, Offline o Error.
 */
fun applyFailure(state: HomeLoadState, error: Throwable): Pair<HomeLoadState, String?> {
    val message = (error as? ApiError)?.message ?: "Errore di caricamento."
    if (state is HomeLoadState.Loaded) return state to message
    val next: HomeLoadState = when (error) {
        is ApiError.NoOrg -> HomeLoadState.NoOrg(message)
        is ApiError.Offline -> HomeLoadState.Offline
        else -> HomeLoadState.Error(message)
    }
    return next to null
}

// ===== Testi greeting ======================================================================

/** Nome per il saluto: il nome se c'è, altrimenti la parte dell'email prima della @ con l'iniziale maiuscola. */
fun greetingName(firstName: String?, email: String?): String {
    if (firstName != null) return firstName
    val at = email?.indexOf('@') ?: -1
    if (email == null || at < 0) return ""
    val local = email.substring(0, at)
    if (local.isEmpty()) return ""
    return local.take(1).uppercase() + local.drop(1)
}

fun greetingText(name: String): String = if (name.isEmpty()) "Ciao" else "Ciao, $name"

private val todayFormatter = DateTimeFormatter.ofPattern("", Locale.ITALIAN)

/** Data di oggi nel fuso di Roma, prima lettera maiuscola. */
fun todayLabel(now: Instant = Instant.now()): String {
    val raw = now.atZone(ROME).format(todayFormatter)
    return raw.take(1).uppercase() + raw.drop(1)
}

// ===== Immobili: join e filtri ==============================================================

/** Righe della lista: ogni immobile con le sue statistiche (la prima per id), o null se mancano. */
fun listingRows(listings: List<PropertyDTO>, stats: List<OverviewHomePropertyDTO>): List<Pair<PropertyDTO, OverviewHomePropertyDTO?>> {
    val byId = LinkedHashMap<String, OverviewHomePropertyDTO>()
    for (row in stats) byId.putIfAbsent(row.propertyId, row)
    return listings.map { it to byId[it.id] }
}

fun filterCount(rows: List<Pair<PropertyDTO, OverviewHomePropertyDTO?>>, filter: ListingFilter): Int =
    rows.count { filter.matches(it.second) }

/** Solo i filtri con almeno una riga; All resta sempre. */
fun visibleFilters(rows: List<Pair<PropertyDTO, OverviewHomePropertyDTO?>>): List<ListingFilter> =
    ListingFilter.entries.filter { it == ListingFilter.All || filterCount(rows, it) > 0 }

fun sortRows(rows: List<Pair<PropertyDTO, OverviewHomePropertyDTO?>>, sort: ListingSort): List<Pair<PropertyDTO, OverviewHomePropertyDTO?>> = when (sort) {
    ListingSort.Revenue -> rows.sortedByDescending { it.second?.revenueYear ?: -1.0 }
    ListingSort.Occupancy -> rows.sortedByDescending { it.second?.occupied30 ?: -1 }
    ListingSort.NextArrival -> rows.sortedBy { it.second?.nextArrival ?: "9999" }
    ListingSort.Name -> rows.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.first.title })
}

/** Arrotonda .5 lontano da zero, come `rounded()` di Swift. */
fun swiftRound(x: Double): Long =
    (if (x < 0.0) -kotlin.math.floor(-x + 0.5) else kotlin.math.floor(x + 0.5)).toLong()

fun occupancy30(booked: Int, blocked: Int): Occupancy30 {
    val booked30 = minOf(1.0, booked / 30.0)
    val blocked30 = minOf(1.0 - booked30, blocked / 30.0)
    val pct = swiftRound(100 * booked30)
    val label = if (blocked > 0) "$pct% prenotato · $blocked chiuse" else "$pct% prenotato · $booked/30 notti"
    return Occupancy30(booked30, blocked30, label)
}

// ===== "In arrivo" ==========================================================================

// Formattatore dei nomi corti: Locale.ITALIAN tiene la data stabile in qualunque lingua di sistema.
private val dMMM = DateTimeFormatter.ofPattern("d MMM", Locale.ITALIAN)
private val hhmm = DateTimeFormatter.ofPattern("", Locale.ITALIAN)

private val shortMonths = listOf("", "", "", "", "", "", "", "", "", "", "", "")

/** Data ISO in giorno + mese corto. Input non parsabile: tale e quale. */
fun homeShortDate(iso: String): String {
    val parts = iso.split(*charArrayOf())
    if (parts.size != 3) return iso
    val month = parts[1].toIntOrNull() ?: return iso
    val day = parts[2].toIntOrNull() ?: return iso
    if (month !in 1..12) return iso
    return "$day ${shortMonths[month - 1]}"
}

fun stayLine(guest: OverviewHomeGuestDTO): String {
    val when_ = if (guest.current) "In casa fino al ${homeShortDate(guest.dateEnd)}"
    else "Arriva il ${homeShortDate(guest.dateStart)} · parte il ${homeShortDate(guest.dateEnd)}"
    val g = guest.guests
    return if (g != null && g > 0) when_ + "" + g + " " + (if (g == 1) "ospite" else "ospiti") else when_
}

fun guestTabTitle(guest: OverviewHomeGuestDTO?): String = when {
    guest == null -> "Ospite"
    guest.current -> "Ospite in corso"
    else -> "Prossimo ospite"
}

/** Perché mancano i contatti dell'ospite, secondo il canale della prenotazione. */
fun noContactReason(source: String?): String = when ((source ?: "").lowercase()) {
    "" -> "Airbnb non condivide telefono ed email tramite calendario: scrivi all'ospite dall'app Airbnb."
    "booking" -> "Contatti non arrivati da Booking.com: li trovi nell'extranet Booking."
    else -> "Nessun contatto salvato per questa prenotazione."
}

/** Solo le cifre del telefono; con keepPlus conserva il "+" iniziale del numero internazionale. */
fun phoneDigits(phone: String, keepPlus: Boolean): String {
    val digits = phone.filter { it.isDigit() }
    return if (keepPlus && phone.trim().startsWith("+")) "+$digits" else digits
}

// ===== Cards: Ricavi lordi, Da completare, Occupazione ======================================

/** "+14% sullo stesso periodo del 2024" — delta sullo stesso orizzonte dell'anno scorso. */
fun revenueDeltaText(year: Int, revenue: OverviewHomeRevenueDTO): String? {
    if (revenue.lastYearToDate <= 0) return null
    val d = (revenue.yearToDate - revenue.lastYearToDate) / revenue.lastYearToDate * 100
    return "${if (d >= 0) "+" else ""}${swiftRound(d)}% sullo stesso periodo del ${year - 1}"
}

/** Testo della card sulle prenotazioni senza importo. */
fun unpricedText(year: Int, unpriced: OverviewHomeUnpricedDTO): String {
    val b = if (unpriced.bookings == 1) "1 prenotazione" else "${unpriced.bookings} prenotazioni"
    val n = if (unpriced.nights == 1) "1 notte" else "${unpriced.nights} notti"
    val because = unpriced.channel?.let { " — soprattutto ${platformDisplayName(it)}," } ?: ","
    return "$b del $year ($n) senza importo$because perché il calendario iCal non porta il prezzo. I ricavi qui sopra non le contano."
}

// ===== Conti del mese ========================================================================

fun netFigure(totals: AccountingTotalsDTO): AccountingFigure {
    val text = if (totals.complete > 0) totals.net?.let { formatPrice(it) ?: "costi fissi?" } ?: "costi fissi?" else "da completare"
    return AccountingFigure(text, totals.complete == 0 || totals.net == null)
}

/** Il lordo conta anche la parte esclusa dal netto. */
fun formatLordo(totals: AccountingTotalsDTO): String = formatPrice(totals.lordo + totals.lordoExcluded)

fun commissionsFigure(totals: AccountingTotalsDTO): String =
    if (totals.complete > 0) formatPrice(totals.commission + totals.commissionVat) else ""

/** Ordine fisso delle voci mancanti. */
private val missingOrder = listOf("importo", "commissione canale", "IVA commissione", "ritenuta", "gestione", "pulizia", "tassa di soggiorno")
fun missingBox(totals: AccountingTotalsDTO): MissingBox? {
    val rows = missingOrder.mapNotNull { k -> totals.missing[k]?.let { k to it } }
    if (rows.isEmpty() && totals.lordoExcluded <= 0) return null
    return MissingBox(
        if (totals.lordoExcluded > 0) "${formatPrice(totals.lordoExcluded)} di lordo fuori dal netto per condizioni mancanti." else null,
        if (totals.unpriced > 0) "${totals.unpriced} prenotazioni senza importo (calendario iCal): arriverà col collegamento diretto da Canali." else null,
        rows.filter { it.first != "importo" }.joinToString("") { "${it.first} (${it.second})" },
    )
}

// ===== Conti del mese / L'anno ==============================================================

/** Data di oggi nel fuso di Roma, non in quello del telefono. */
fun todayRome(now: Instant = Instant.now()): LocalDate = now.atZone(ROME).toLocalDate()

/** Periodo del mese: primo e ultimo giorno di `today`. */
fun accountingMonthRange(today: LocalDate): Pair<String, String> {
    val start = today.withDayOfMonth(1)
    val end = start.plusMonths(1).minusDays(1)
    return start.toString() to end.toString()
}

/** Periodo dell'anno: 1 gennaio → 31 dicembre dell'anno di `today`. */
fun accountingYearRange(today: LocalDate): Pair<String, String> =
    "${today.year}-01-01" to "${today.year}-12-31"

private val longMonths = listOf("gennaio", "febbraio", "marzo", "aprile", "maggio", "", "luglio", "agosto", "settembre", "ottobre", "novembre", "dicembre")
private val monthsCap = longMonths.map { it.replaceFirstChar { c -> c.titlecase() } }

fun accountingCardTitle(today: LocalDate): String = "Conti di ${longMonths[today.monthValue - 1]} ${today.year}"

// ===== Disponibilità =======================================================================

fun monthLong(m: Int): String = longMonths[m - 1].replaceFirstChar { it.titlecase() }

fun currentHorizon(occupancy: OverviewOccupancyDTO, days: Int): OccupancyCountDTO? =
    (occupancy.horizons.firstOrNull { it.days == days } ?: occupancy.horizons.firstOrNull())?.count

fun rateLabel(rate: Double?): String = rate?.let { "${swiftRound(it * 100)}%" } ?: ""

/** Righe per struttura all'orizzonte scelto, ordinate per notti libere decrescenti. */
fun occupancyPropertyRows(occupancy: OverviewOccupancyDTO, days: Int, titles: Map<String, String>): List<Pair<String, OccupancyCountDTO>> =
    occupancy.properties.map { property ->
        val count = when (days) { 30 -> property.h30; 60 -> property.h60; else -> property.h90 }
        val title = property.title ?: titles[property.propertyId] ?: "Struttura"
        shortTitle(title) to count
    }.sortedByDescending { it.second.free }

/** Nome mese, con la copertura tra parentesi quando la finestra copre meno di 28 giorni. */
fun monthName(ym: String, days: Int): String {
    val parts = ym.split(*charArrayOf())
    val m = parts.getOrNull(1)?.toIntOrNull()
    if (parts.size != 2 || m == null || m !in 1..12) return ym
    return if (days < 28) "${monthsCap[m - 1]} ($days" + "" else monthsCap[m - 1]
}

fun shortTitle(t: String): String {
    val title = t.trim()
    val sep = title.indexOf("")
    if (sep < 0) return title
    val head = title.substring(0, sep)
    val tail = title.substring(sep + 3)
    return if (head.startsWith("Casa Demo")) tail else head
}

// ===== Da dove vengono / Dove si riempie =====================================================

/** Canali in ordine fisso; gli altri canali in coda, col loro nome. */
private val channelFixedOrder = listOf("", "booking", "holidu", "", "expedia", "direct", "other")

fun channelOrder(byChannel: Map<String, Int>): List<Pair<String, Int>> {
    val fixed = channelFixedOrder.mapNotNull { p -> byChannel[p]?.takeIf { it > 0 }?.let { p to it } }
    val extra = byChannel.filter { it.key !in channelFixedOrder && it.value > 0 }
        .map { it.key to it.value }
    return fixed + extra
}

fun bookingSourceItems(sources: OverviewBookingSourcesDTO): List<SourceItem> {
    val total = sources.airbnb + sources.booking + sources.direct + sources.other
    return listOf(
        Triple(ChannelKey.Airbnb, "", sources.airbnb),
        Triple(ChannelKey.Booking, "Booking", sources.booking),
        Triple(ChannelKey.Direct, "Diretto", sources.direct),
        Triple(ChannelKey.Other, "Altro", sources.other),
    ).filter { it.third > 0 }.map {
        SourceItem(it.first, it.second, if (total > 0) swiftRound(it.third.toDouble() / total * 100) else 0)
    }
}

/** Nome leggibile della piattaforma; fuori lista, ogni parte con l'iniziale maiuscola. */
fun platformDisplayName(platform: String): String = when (platform.lowercase()) {
    "airbnb" -> ""
    "booking" -> "Booking.com"
    "holidu" -> "Holidu"
    "expedia" -> "Expedia"
    "vrbo" -> ""
    else -> platform.split(Regex("")).joinToString("") { word ->
        if (word.isBlank()) word else word.lowercase().replaceFirstChar { it.titlecase() }
    }
}

/** Nome del canale per la pagina Conti; i canali fuori lista diventano "Altro". */
fun accountingChannelName(channel: String): String = when (channel) {
    "airbnb" -> ""
    "booking" -> "Booking.com"
    "holidu" -> "Holidu"
    "expedia" -> "Expedia"
    "vrbo" -> ""
    "direct" -> "Diretto"
    else -> "Altro"
}

// ===== Il tuo anno =========================================================================

/** Il primo valore per mese vince sui doppioni. */
fun earningsByMonth(months: List<MonthlyEarningsDTO>): Map<Int, Double> {
    val byMonth = LinkedHashMap<Int, Double>()
    for (m in months) byMonth.putIfAbsent(m.month, m.total)
    return byMonth
}

/** Massimo della scala dell'istogramma: prudente col vuoto (no /0). */
fun earningsMax(byMonth: Map<Int, Double>): Double = maxOf(1.0, byMonth.values.maxOrNull() ?: 1.0)

/** Barra dell'istogramma: ∝ al massimo, con piede decente perché i mesi a zero serbano la colonna. */
fun barHeight(value: Double, maxValue: Double, full: Double, minimum: Double): Double =
    maxOf(minimum, value / maxValue * full)

fun monthBarKind(m: Int, pick: Int, current: Int): MonthBar = when {
    m == pick -> MonthBar.Selected
    m > current -> MonthBar.Future
    else -> MonthBar.Past
}

/** Quota del mese selezionato sull'anno. */
fun percentOfYear(value: Double?, total: Double): String? =
    if (value != null && total > 0) "${swiftRound(value / total * 100)}" + "" else null

// ===== Card Messaggi ==========================================================================

/** Le 3 conversazioni della card Home: le più recenti. */
fun latestConversations(list: List<ConversationRowDTO>): List<ConversationRowDTO> =
    list.sortedByDescending { it.lastMessageAt ?: "" }.take(3)

/** Testata: "N da leggere" se ci sono non lette, altrimenti "N conversazioni". */
fun unreadLabel(list: List<ConversationRowDTO>): String? {
    val unread = list.sumOf { it.unreadCount }
    return when {
        unread > 0 -> if (unread == 1) "1 da leggere" else "$unread da leggere"
        list.isNotEmpty() -> "${list.size} ${if (list.size == 1) "conversazione" else "conversazioni"}"
        else -> null
    }
}

/** Quando della riga: ora se di oggi, "ieri", poi data breve. */
fun messageWhen(iso: String?, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): String {
    val instant = iso?.let { parseISOInstant(it) } ?: return ""
    val when_ = instant.atZone(zone)
    val today = now.atZone(zone).toLocalDate()
    val date = when_.toLocalDate()
    return when {
        date == today -> when_.format(hhmm)
        date == today.minusDays(1) -> "ieri"
        else -> when_.format(dMMM)
    }
}

// ===== Lo stato degli annunci ================================================================

/** Tempo dall'ultimo sync: minuti sotto l'ora, ore sotto il giorno, poi giorni. */
fun syncAgo(iso: String, now: Instant = Instant.now()): String {
    val instant = parseISOInstant(iso) ?: return ""
    val min = Duration.between(instant, now).seconds / 60
    return when {
        min < 1 -> ""
        min < 60 -> "$min min fa"
        min < 60 * 24 -> "${min / 60}" + ""
        else -> "${min / (60 * 24)}" + ""
    }
}

/** Il motivo tecnico del backend in italiano; se non riconosciuto resta il testo grezzo. */
fun italianSyncError(raw: String): String {
    val msg = raw.lowercase()
    return when {
        "failed to fetch ical" in msg -> "Il link del calendario iCal non risponde."
        "timeout" in msg || "timed out" in msg -> "Il canale non ha risposto in tempo."
        "404" in msg || "not found" in msg -> "Il link del calendario iCal non esiste più: va aggiornato."
        "403" in msg || "401" in msg -> "Il canale ha rifiutato l'accesso al calendario."
        else -> raw
    }
}

/** Pillola di stato del canale: nota, errore, attesa del primo sync o ultimo sync. */
fun channelPill(note: String?, errors: Int, pending: Int, firstSyncError: String?, lastSyncAt: String?, now: Instant = Instant.now()): ChannelPill = when {
    note != null -> ChannelPill(note, PillTone.Info)
    errors > 0 -> {
        val raw = firstSyncError?.let { italianSyncError(it) } ?: "il calendario non si aggiorna"
        ChannelPill("Errore: ${raw.take(1).lowercase() + raw.drop(1)}", PillTone.Error)
    }
    pending > 0 && lastSyncAt == null -> ChannelPill("In attesa del primo sync", PillTone.Pending)
    else -> ChannelPill("Sincronizzato${if (lastSyncAt == null) "" else " ${syncAgo(lastSyncAt, now)}"}", PillTone.Ok)
}

/** Esito della risincronizzazione: avviata su ok canali di total. */
fun resyncNote(ok: Int, total: Int): String =
    if (ok == total) "Sincronizzazione avviata" else "Avviata su " + ok + "" + total

/** Riga compatta sullo stato dei canali: i nomi di quelli in errore. */
fun channelsCompactText(failingPlatforms: List<String>): String =
    if (failingPlatforms.isEmpty()) "Tutti sincronizzati"
    else failingPlatforms.joinToString(", ") { platformDisplayName(it) } + " in errore"

// ===== Cards: recensione, host, annuncio =====================================================

/** Stelle da rating 0…5 (o X/10). */
fun stars(rating: Double): List<Star> {
    val v = if (rating > 5) rating / 2 else rating
    return (0 until 5).map { i -> if (i + 0.75 <= v) Star.Full else if (i + 0.25 <= v) Star.Half else Star.Empty }
}

/** Iniziali per l'avatar (fallback su "Ospite"). */
fun initials(name: String?): String =
    (name ?: "Ospite").split(*charArrayOf()).filter { it.isNotEmpty() }.take(2).joinToString("") { it.take(1).uppercase() }

/** Voto con la virgola decimale. */
fun ratingLabel(rating: Double?): String =
    rating?.let { String.format(Locale.ROOT, "", it).replace('.', ',') } ?: ""
