package it.selvitro.gest.ui.today

import it.selvitro.gest.data.model.BookingRowDTO
import it.selvitro.gest.data.model.ChannelKey
import it.selvitro.gest.data.model.ChannelStayDTO
import it.selvitro.gest.data.model.CityTaxDTO
import it.selvitro.gest.data.model.CleaningTaskDTO
import it.selvitro.gest.data.model.StayGuestDTO
import it.selvitro.gest.data.model.StayGuestsResponse
import it.selvitro.gest.data.model.StayOpsDTO
import it.selvitro.gest.data.model.TodayDTO
import it.selvitro.gest.ui.components.channelLabel
import it.selvitro.gest.ui.components.otaGuestName
import it.selvitro.gest.ui.home.todayRome
import it.selvitro.gest.ui.stay.StayTimeline

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

private val IT: Locale = Locale.ITALIAN
private val euro2 = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.ITALY))

/** La prima tab con contenuto; Arrivi quando non c'è niente. */
fun initialTodayTab(today: TodayDTO?, cleanings: List<CleaningTaskDTO>): HomeTodayTab = when {
    today == null -> HomeTodayTab.Arrivals
    today.arrivals.isNotEmpty() -> HomeTodayTab.Arrivals
    today.departures.isNotEmpty() -> HomeTodayTab.Departures
    // Any status other than "fatta", including unknown ones, counts as pending work.
    cleanings.any { it.status != "fatta" } -> HomeTodayTab.Cleanings
    today.inHouse.isNotEmpty() -> HomeTodayTab.InHouse
    else -> HomeTodayTab.Arrivals
}

fun homeTodayDayLabel(iso: String?, today: LocalDate = todayRome()): String {
    // A null or unparseable date falls back to today.
    val day = iso?.let { StayTimeline.parseDay(it) } ?: today
    return day.format(DateTimeFormatter.ofPattern("EEEE d MMMM", IT)).uppercase(IT)
}

fun whenLabel(iso: String, today: LocalDate = todayRome()): String {
    // An unparseable string is shown as it was given.
    val day = StayTimeline.parseDay(iso) ?: return iso
    // A past day gives a negative delta and falls through to the full-date label, as does any day
    // seven or more days ahead.
    val delta = ChronoUnit.DAYS.between(today, day)
    return when {
        delta == 0L -> "Oggi"
        delta == 1L -> "Domani"
        delta in 2..6 -> "Fra $delta giorni"
        else -> "Il ${day.format(DateTimeFormatter.ofPattern("d MMMM", IT))}"
    }
}

/** Nome per la card: quello di "Ospite" quando c'è. */
fun stayGuestName(b: BookingRowDTO, ops: StayOpsDTO?, channel: ChannelStayDTO?): String =
    ops?.guestName ?: channel?.guestName ?: otaGuestName(b.guestName, b.channel)

/** L'etichetta di orario propria di ogni tab, dove l'orario è già noto. */
fun timePill(
    b: BookingRowDTO,
    tab: HomeTodayTab,
    today: TodayDTO?,
    ct: CheckTimes?,
    now: LocalDate = todayRome(),
): String? = when (tab) {
    // The time set in the app wins over the channel's. Otherwise the property check-in time is cut
    // to "HH:mm", so "15:00:00" becomes "15:00".
    HomeTodayTab.Arrivals -> (
        today?.ops?.get(b.id)?.arrivalTime ?: today?.channel?.get(b.id)?.arrivalTime
    )?.let { "Arriva alle $it" }
        ?: ct?.inFrom?.let { "Check-in dalle ${it.take(5)}" }
    HomeTodayTab.Departures -> today?.ops?.get(b.id)?.departureTime?.let { "Parte alle $it" }
        ?: ct?.out?.let { "Check-out entro le ${it.take(5)}" }
    // The result is lowercased to fit after "Parte", giving "Parte domani" or "Parte fra 3
    // giorni".
    HomeTodayTab.InHouse -> "Parte ${whenLabel(b.dateEnd, now).lowercase(IT)}"
    HomeTodayTab.Cleanings -> null
}

fun cleaningLabel(status: String): String = when (status) {
    "fatta" -> "Fatta"
    "in_corso" -> "In corso"
    else -> "Da fare"
}

/** La pillola-pulsante che fa ciclare lo stato della pulizia: prossimo passo e verbo da mostrare. */
fun nextCleaningStatus(status: String): Pair<String, String>? = when (status) {
    "da_fare" -> "in_corso" to "Inizia"
    "in_corso" -> "fatta" to "Fatta"
    else -> null
}

/**
 * Unlike nextCleaningStatus, this wraps around: "fatta" and any unknown status go back to
 * "da_fare".
 */
fun cycleCleaningStatus(status: String): String = when (status) {
    "da_fare" -> "in_corso"
    "in_corso" -> "fatta"
    else -> "da_fare"
}

fun cleaningsValue(cleanings: List<CleaningTaskDTO>?): String {
    // Null means not loaded and shows a dash, while an empty list shows "0/0".
    if (cleanings == null) return "—"
    val done = cleanings.count { it.status == "fatta" }
    return "$done/${cleanings.size}"
}

/** Solo cifre e '+'; null quando ne restano meno di sei. */
fun dialablePhone(raw: String?): String? {
    // "+39 333 12" becomes "+3933312". A '+' is kept wherever it appears.
    val digits = raw.orEmpty().filter { it.isDigit() || it == '+' }
    return digits.takeIf { it.length >= 6 }
}

fun noPhoneNote(channel: ChannelKey): String =
    "Numero non disponibile: ${channelLabel(channel)} non l'ha passato. Scrivigli dalla chat."

fun guestsWord(n: Int): String = if (n == 1) "ospite" else "ospiti"

/** Data estesa col giorno. */
fun todayLongDay(d: LocalDate): String = StayTimeline.longDay(d)

fun adultsLabel(n: Int): String = if (n == 1) "1 adulto" else "$n adulti"

/** La tassa di soggiorno è da incassare in proprio: non la riscuote il canale ed è dovuta. */
fun taxIsMine(tax: CityTaxDTO?): Boolean =
    tax != null && tax.collectedBy != "ota" && (tax.amount ?: 0.0) > 0

/** Passi fatti e passi totali; in uscita conta solo il check-out. */
fun stayProgress(o: StayOpsDTO, kind: StayKind, tax: CityTaxDTO?): Pair<Int, Int> {
    // On departure the keys, documents and tax steps don't count, so the total is always 1.
    if (kind == StayKind.Departure) {
        return (if (o.checkedOut) 1 else 0) to 1
    }
    val row = buildList {
        add(o.documentsReceived)
        add(o.keysHanded)
        add(o.checkedIn)
        // The tax step adds to the total only when the host has to collect it, so the total is 3
        // or 4.
        if (taxIsMine(tax)) add(o.cityTaxCollected)
    }
    return row.count { it } to row.size
}

/** "150,00 €" */
fun currencyEUR(v: Double): String = "${euro2.format(v)}\u00A0€"

/** Il passo della scheda dedicato alla tassa di soggiorno. */
fun taxStep(tax: CityTaxDTO?, collected: Boolean): TaxStep = when {
    // This check runs before the amount check, so a channel-collected tax reads as done even when
    // an amount is present.
    tax != null && tax.collectedBy == "ota" -> TaxStep("La incassa il canale", true, true, null)
    tax?.amount != null -> {
        val note = when {
            tax.amount == 0.0 -> "Non dovuta"
            else -> buildString {
                append("${currencyEUR(tax.amount)} ${if (collected) "incassati" else "da incassare"}")
                tax.adults?.let { append(" · ${it} tassati × ${tax.nights} notti") }
                if ((tax.exempt ?: 0) > 0) append(" · ${tax.exempt} esenti")
                if (tax.estimated == true) append(" · stima, manca il check-in online")
            }
        }
        TaxStep(note, false, false, if (collected) null else "Registra incasso")
    }
    tax?.configured == true -> TaxStep("Indica gli adulti per calcolarla", false, false, null)
    else -> TaxStep("Imposta la tariffa in Conti per calcolarla", false, false, null)
}

/** Da dove viene un valore: dal canale, da una modifica propria o da nessuno dei due in conflitto. */
fun <T> fieldOrigin(mine: T?, theirs: T?): FieldOrigin = when {
    // Without a channel value there is nothing to compare against, so a local value alone shows no
    // origin.
    theirs == null -> FieldOrigin.None
    mine == null -> FieldOrigin.Channel
    // A local value equal to the channel's counts as no override.
    mine == theirs -> FieldOrigin.None
    else -> FieldOrigin.Overridden
}

/** Bandiera dal codice Paese a due lettere, con i simboli indicatori regionali. */
fun flagEmoji(country: String?): String? {
    val code = country?.uppercase() ?: return null
    if (code.length != 2 || !code.all { it in 'A'..'Z' }) return null
    // 127397 is the distance from 'A' to the first regional indicator symbol, so "IT" becomes
    // U+1F1EE U+1F1F9. Those code points lie outside the BMP, so toChars returns a surrogate pair
    // for each letter.
    return code.map { String(Character.toChars(it.code + 127397)) }
        .joinToString("")
}

val LANGUAGES = listOf(
    "it" to "Italiano",
    "en" to "Inglese",
    "de" to "Tedesco",
    "fr" to "Francese",
    "es" to "Spagnolo",
)

fun languageName(code: String?): String =
    LANGUAGES.firstOrNull { it.first == code }?.second ?: "Non indicata"

/** Orari di arrivo selezionabili, dalle 06:00 alle 23:30 ogni mezz'ora. */
val ARRIVAL_TIMES: List<String> = (360..1410 step 30).map {
    String.format(Locale.ROOT, "%02d:%02d", it / 60, it % 60)
}

/** Sottotitolo della riga Documenti: quanti ospiti hanno inviato i dati e se sono confermati. */
fun docsSubtitle(c: StayGuestsResponse?): String = when {
    c == null -> "Check-in online dell'ospite"
    else -> {
        val done = c.rows.filter { it.submitted }
        when {
            done.isEmpty() -> "Nessun ospite ha ancora inviato i dati"
            done.all { it.verified } -> "${done.size} di ${c.guests} ospiti inviati · confermati"
            else -> "${done.size} di ${c.guests} ospiti inviati · da controllare"
        }
    }
}

fun docsAction(c: StayGuestsResponse?): DocsAction = when {
    c == null -> DocsAction.None
    c.rows.any { it.submitted } -> DocsAction.View
    else -> DocsAction.Ask
}

/** Quante schede mostrare: i documenti arrivati, ma senza mai meno degli ospiti della prenotazione. */
fun guestCardCount(c: StayGuestsResponse): Int = maxOf(c.guests, c.rows.size)

fun docTypeLabel(t: String): String = when (t) {
    "identity_card" -> "Carta d'identità"
    "passport" -> "Passaporto"
    "driving_license" -> "Patente"
    else -> t
}

fun sexLabel(s: String?): String = when (s) {
    "M" -> "Maschio"
    "F" -> "Femmina"
    else -> "—"
}

/** Nascita su una riga: data scritta per intero e luogo. */
fun birthLabel(date: String?, place: String?): String {
    val day = date?.let { StayTimeline.parseDay(it) }
        ?.format(DateTimeFormatter.ofPattern("d MMMM yyyy", IT)) ?: date
    return listOfNotNull(day, place).joinToString(" · ")
}

/** Nome del Paese in italiano dal codice ISO. */
fun countryName(code: String): String {
    val name = Locale("", code).getDisplayCountry(IT)
    // A code with no known country name falls back to the code itself.
    return name.ifEmpty { code }
}

/** Nota sotto la prima scheda quando mancano le foto del documento. */
fun photoNote(g: StayGuestDTO, index: Int): String? = when {
    !g.documentUrls.isNullOrEmpty() -> null
    // The note appears only under the first card.
    index != 0 -> null
    g.documentsPurged -> "Foto già cancellate dopo la partenza"
    else -> "Foto del documento non ancora caricate"
}

/** Etichetta del pulsante grande: conferma chi non la ha data, annulla quando sono tutti. */
fun verifyButtonLabel(rows: List<StayGuestDTO>): String? {
    val inviate = rows.filter { it.submitted }
    // When nobody has submitted, no button is shown.
    if (inviate.isEmpty()) return null
    return if (inviate.all { it.verified }) "Annulla conferma" else "Conferma documenti"
}

/** L'URL punta a un PDF, query esclusa. */
fun isPdfUrl(url: String): Boolean = url.substringBefore('?').lowercase().endsWith(".pdf")
