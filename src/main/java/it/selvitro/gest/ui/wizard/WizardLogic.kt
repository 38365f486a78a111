package it.selvitro.gest.ui.wizard

import java.net.URI
import java.util.Locale

// ============================================================
//  Onboarding wizard — LOGICA.
//  Funzioni pure: nessuna dipendenza Android (testabili).
// ============================================================

/** Prefissi internazionali mostrati nei chip della griglia. */
val PHONE_PREFIXES = listOf(
    "🇮🇹" to "+39", "🇨🇭" to "+41", "🇫🇷" to "+33",
    "🇩🇪" to "+49", "🇪🇸" to "+34", "🇬🇧" to "+44", "🇺🇸" to "+1"
)

val WIZARD_CHANNELS = listOf("airbnb", "booking", "vrbo", "holidu")

/** Etichette dei 6 pallini del progress. */
val WIZARD_STEP_LABELS = listOf("Chi sei", "Attività", "Case", "Account", "Verifica", "Canali")

/** Scelte possibili per il numero di proprietà. */
val PROPERTY_COUNTS = listOf("1", "2-5", "6-20", "20+")

/** Flag del prefisso selezionato ("🌍" se non riconosciuto). */
fun prefixFlag(prefix: String): String =
    PHONE_PREFIXES.firstOrNull { it.second == prefix }?.first ?: "🌍"

/**
 * Regole live della password: tre condizioni indipendenti.
 * Restituisce (≥8 caratteri, almeno una cifra, almeno una maiuscola).
 */
fun passwordRules(p: String): Triple<Boolean, Boolean, Boolean> = Triple(
    p.length >= 8,
    p.any { it.isDigit() },
    p.any { it.isUpperCase() }
)

/** Password valida = tutte e tre le regole soddisfatte. */
fun passwordOK(p: String): Boolean {
    // The first component is the length rule (≥ 8 characters).
    val (longEnough, digits, upper) = passwordRules(p)
    return longEnough && digits && upper
}

/**
 * canContinue per fase.
 * I flag runtime di Property/Channels/Done (non nel modello) arrivano come parametri:
 * - [importing]: import in corso → fase Case bloccata;
 * - [channelsReady]: fase Canali pronta a proseguire;
 * - [icalWorking]: creazione/collegamento iCal in corso (fase Canali);
 * - [allDone]: esito della fase Done.
 */
fun canContinue(
    step: WizardStep, f: WizardForm,
    importing: Boolean = false,
    channelsReady: Boolean = false,
    icalWorking: Boolean = false,
    allDone: Boolean = false
): Boolean = when (step) {
    // Only the local digits are counted; the prefix is excluded.
    WizardStep.Who -> f.firstName.isNotBlank() && f.lastName.isNotBlank()
            && f.digits.length >= 6 && f.role != null
    WizardStep.Business -> {
        // P.IVA opzionale, ma se compilata deve essere esattamente 11 cifre
        val d = f.vatNumber.filter { c -> c.isDigit() }
        // Only the digits are counted, so "IT 123 456 789 01" passes with 11 digits while the
        // letters are ignored.
        f.businessName.isNotBlank() && f.propertiesCount != null &&
                (f.vatNumber.isBlank() || d.length == 11)
    }
    WizardStep.Property -> {
        // ≥1 riga, tutte con titolo univoco (confronto su trim + minuscole), nessun
        // import in corso.
        val titles = f.houses.map { h -> h.title.trim().lowercase() }
        // Titles collide after trim and lowercase, so "Casa Mare" and " casa mare " block each
        // other.
        !importing && f.houses.isNotEmpty() && titles.none { t -> t.isEmpty() } &&
                titles.toSet().size == titles.size
    }
    // continua appena i canali sono pronti e nessun iCal è in corso
    WizardStep.Channels -> channelsReady && !icalWorking
    // Only checks that "@" and "." are present somewhere, in any order.
    WizardStep.Account -> f.email.contains("@") && f.email.contains(".") &&
            passwordOK(f.password) && f.acceptedTerms
    // Exact length; sanitizeCode keeps the input at most CODE_LENGTH digits.
    WizardStep.Verify -> f.code.length == CODE_LENGTH
    WizardStep.Done -> allDone
}

/** Lunghezza del codice di verifica. */
const val CODE_LENGTH = 8

/** Titolo display della fase. */
fun wizardTitle(step: WizardStep, houses: Int, allDone: Boolean): String = when (step) {
    WizardStep.Who -> "Piacere, chi sei?"
    WizardStep.Business -> "La tua attività"
    // Zero or one house uses the singular title.
    WizardStep.Property -> if (houses > 1) "Le tue case" else "La tua casa"
    WizardStep.Channels -> "Collega i tuoi canali"
    WizardStep.Account -> "Le tue chiavi"
    WizardStep.Verify -> "Controlla la posta"
    // finché non è tutto pronto il titolo dice che si sta ancora lavorando
    WizardStep.Done -> if (allDone) "Ecco le tue chiavi." else "Stiamo incidendo le tue chiavi…"
}

/**
 * Sottotitolo della fase. Alcuni testi dipendono dallo stato delle scelte:
 * Attività cambia con il ruolo, Case con il conteggio proprietà ("i tuoi
 * annunci" al plurale), Canali con [channelsReady], Verifica esplicita l'indirizzo.
 */
fun wizardSubtitle(step: WizardStep, f: WizardForm, channelsReady: Boolean): String = when (step) {
    WizardStep.Who -> "Bastano due minuti. Puoi cambiare tutto dopo."
    // Any role other than "manager", including null, gets the guest-facing text.
    WizardStep.Business -> if (f.role == "manager")
        "Il nome con cui lavori e, se ce l'hai, la partita IVA."
    else "Il nome che vedranno gli ospiti e, se ce l'hai, la partita IVA."
    // A null count or "1" gets the single-listing wording.
    WizardStep.Property ->
        if (f.propertiesCount != null && f.propertiesCount != "1")
            "Incolla i link dei tuoi annunci, anche tutti insieme: una scheda per casa."
        else "Incolla il link dell'annuncio: il resto lo scriviamo noi."
    WizardStep.Channels ->
        if (channelsReady)
            "Tocca Airbnb o Booking.com e poi «Collega»: prenotazioni e calendario arrivano da soli. Puoi farlo anche dopo, da Canali."
        else "Sto creando la tua attività e le tue case…"
    WizardStep.Account -> "Email e password per entrare nel gestionale."
    // indirizzo mostrato normalizzato (trim + minuscole)
    WizardStep.Verify -> "Abbiamo mandato un codice di 8 cifre a ${f.email.trim().lowercase()}"
    WizardStep.Done -> if (f.firstName.isBlank()) "Tutto pronto."
    else "Tutto pronto, ${f.firstName.trim()}."
}

/**
 * Testo del pulsante per fase.
 * - Canali senza canali: "Lo faccio dopo";
 * - Canali con ≥1 canale: "Continua";
 * - Account: "Ricevi il codice";
 * - Verify: "Verifica e crea".
 */
fun primaryTitle(step: WizardStep, anyLinked: Boolean): String = when (step) {
    WizardStep.Channels -> if (anyLinked) "Continua" else "Lo faccio dopo"
    WizardStep.Account -> "Ricevi il codice"
    WizardStep.Verify -> "Verifica e crea"
    else -> "Continua"
}

/** Mostra il back: mai su Who, Channels e Done. */
fun showsBack(step: WizardStep): Boolean =
    step != WizardStep.Who && step != WizardStep.Channels && step != WizardStep.Done

/** Ragione sociale suggerita: quella inserita, vuota per i gestori, altrimenti nome e cognome. */
fun suggestedBusinessName(f: WizardForm): String =
    if (f.businessName.isNotBlank()) f.businessName
    else if (f.role == "manager") ""
    else "${f.firstName.trim()} ${f.lastName.trim()}"

/** Pulizia mentre si tipa il codice: solo cifre, massimo 8. */
fun sanitizeCode(raw: String): String = raw.filter { it.isDigit() }.take(CODE_LENGTH)

/** Countdown del reinvio formattato "0:SS". */
fun resendLabel(seconds: Int): String = "0:%02d".format(Locale.ROOT, seconds)

/**
 * Il link è l'URL di una PAGINA DI ANNUNCIO riconosciuta: il path deve contenere
 * l'id dell'annuncio.
 * Airbnb `/rooms/{id}` · Booking `/hotel/{cc}/{slug}` · Vrbo `/{numero}` senza
 * `ical` nel path (cfr. [icalChannel]). Holidu e altri host: mai.
 */
fun looksLikeListingLink(raw: String): Boolean {
    // The URI constructor throws on malformed input, which becomes false here; text without a
    // scheme, such as "airbnb.it/rooms/1", has a null host and is rejected too.
    val uri = runCatching { URI(raw.trim()) }.getOrNull() ?: return false
    val host = uri.host?.lowercase() ?: return false
    val path = uri.path ?: ""
    return when {
        // "airbnb." matches any country domain; the number may sit anywhere in the path,
        // optionally after /plus/.
        host.contains("airbnb.") -> "/rooms/(plus/)?\\d+".toRegex().containsMatchIn(path)
        // Anchored at the start of the path, with a two-letter country segment matched
        // case-insensitively.
        host.endsWith("booking.com") -> "^/hotel/[a-z]{2}/[a-z0-9-]+".toRegex(RegexOption.IGNORE_CASE).containsMatchIn(path)
        host.endsWith("vrbo.com") -> {
            // un link iCal Vrbo contiene `ical` nel path: lo escludiamo anche se
            // ha numeri
            val isIcal = path.lowercase().contains("ical")
            !isIcal && "/\\d+".toRegex().containsMatchIn(path)
        }
        else -> false // Holidu / altri: nessun annuncio riconosciuto
    }
}

/** Canale noto di un link iCal, dedotto dall'host, o null se non riconosciuto. */
fun icalChannel(raw: String): String? {
    // Both a parse failure and a missing host end up as null.
    val host = runCatching { URI(raw.trim()).host?.lowercase() }.getOrNull() ?: return null
    return when {
        host.contains("airbnb.") -> "airbnb"
        host.endsWith("booking.com") -> "booking"
        // homeaway.com maps to vrbo here, but looksLikeListingLink accepts only vrbo.com hosts as
        // listing pages.
        host.endsWith("vrbo.com") || host.endsWith("homeaway.com") -> "vrbo"
        host.contains("holidu") -> "holidu"
        else -> null
    }
}

// ============================================================
//  Import proprietà multi-link.
//  Trasformazioni pure della lista di case: l'input non viene modificato.
// ============================================================

/** Split dell'input della fase Case: su whitespace/virgole/punti e virgola,
 *  trim, scarto dei vuoti e dedupe. */
fun splitLinks(text: String): List<String> =
    text.split(Regex("[\\s,;]+")).map { it.trim() }.filter { it.isNotEmpty() }.distinct()

/** Gate di invio della fase Case: solo link `https://` con host. */
fun isHttpsLink(link: String): Boolean =
    link.lowercase().startsWith("https://") && runCatching { URI(link).host }.getOrNull() != null

/** Normalizzazione per il match case-insensitive dei titoli. */
private fun norm(s: String?): String = (s ?: "").lowercase().filter { it.isLetterOrDigit() }

/**
 * Piazza un annuncio nelle case importate.
 *
 * Esiti in ordine:
 * 1. **stesso link già visto** → aggiorna quella riga in-place (sostituisce la
 *    versione vecchia dell'annuncio);
 * 2. **stessa proprietà** — posizione entro 300 m **oppure** titolo normalizzato
 *    uguale, tra le righe che NON hanno già un annuncio della stessa piattaforma;
 * 3. **annuncio parziale + esattamente una riga con annunci, compatibile** → quella riga;
 * 4. prima riga vuota compatibile; altrimenti nuova riga.
 */
fun placeListing(houses: List<HouseDraft>, l: ImportedListing): List<HouseDraft> {
    // A working copy, so the caller's list is never modified.
    val hs = houses.toMutableList()
    // 1) stesso link già visto → aggiorna quella riga
    val sameLink = hs.indexOfFirst { d -> d.listings.any { it.url == l.url } }
    if (sameLink >= 0) {
        val d = hs[sameLink]
        // Filter then append moves the refreshed listing to the end of that row; the row's other
        // fields are not passed through fillFrom on this path.
        hs[sameLink] = d.copy(listings = d.listings.filter { it.url != l.url } + l)
        return hs
    }
    fun compatible(h: HouseDraft) = h.listings.none { it.platform == l.platform }
    fun sameProperty(h: HouseDraft): Boolean {
        // The distance test runs only when both the listing and the row's merged data have
        // coordinates; otherwise only the title can match.
        val nearby = if (l.lat != null && l.lng != null && h.merged?.lat != null && h.merged?.lng != null) {
            // Equirectangular approximation at about 111,000 m per degree. At latitude 45°, 0.001°
            // of longitude is about 111 × 0.707 ≈ 78 m, and 0.001° of latitude is about 111 m, so
            // that pair lies about 136 m apart, inside the 300 m threshold.
            val dy = (l.lat - h.merged!!.lat!!) * 111_000.0
            val dx = (l.lng - h.merged!!.lng!!) * 111_000.0 * kotlin.math.cos(l.lat * Math.PI / 180)
            kotlin.math.sqrt(dx * dx + dy * dy) < 300
        } else false
        // An empty normalized title never matches, so two untitled listings are not merged by
        // title alone.
        return nearby || (norm(l.title).isNotEmpty() && norm(l.title) == norm(h.title))
    }
    // 2) stessa proprietà → stessa scheda, fonti diverse; mai due annunci della
    //    stessa piattaforma nella stessa casa
    var i = hs.indexOfFirst { compatible(it) && sameProperty(it) }
    // 3) annuncio parziale: va nell'unica casa che ha già annunci, se è compatibile
    if (i < 0 && l.partial) {
        val candidates = hs.indices.filter { compatible(hs[it]) && hs[it].listings.isNotEmpty() }
        // Both counts must be 1: with several rows holding listings, or with the only such row
        // already holding this platform, the partial listing falls through to an empty row or a
        // new one.
        if (candidates.size == 1 && hs.count { it.listings.isNotEmpty() } == 1) i = candidates[0]
    }
    // Last resort before appending a new row.
    if (i < 0) i = hs.indices.firstOrNull { compatible(hs[it]) && hs[it].isEmpty } ?: -1
    if (i >= 0) {
        hs[i] = hs[i].copy(listings = hs[i].listings + l).fillFrom(l)
    } else {
        hs.add(HouseDraft(listings = listOf(l)).fillFrom(l))
    }
    return hs
}

/**
 * Sposta (o estrae in una nuova casa se [to] è null) il listing di [platform]
 * da [from] verso [to]; rimuove [from] se resta senza annunci e il suo titolo
 * coincide con quello dell'annuncio spostato.
 */
fun moveListing(houses: List<HouseDraft>, platform: String, from: Int, to: Int?): List<HouseDraft> {
    // No listing for that platform means the input list is returned unchanged.
    val l = houses[from].listings.firstOrNull { it.platform == platform } ?: return houses
    val hs = houses.toMutableList()
    // Removes every listing of that platform from the source row, not just the first.
    hs[from] = hs[from].copy(listings = hs[from].listings.filter { it.platform != platform })
    if (to != null) hs[to] = hs[to].copy(listings = hs[to].listings + l).fillFrom(l)
    else hs.add(HouseDraft(listings = listOf(l)).fillFrom(l))
    // Removal runs after the add, so `to` still indexes the original rows; removing `from` then
    // shifts every later row, including any appended one, down by one.
    if (hs.size > 1 && hs[from].listings.isEmpty() &&
        (hs[from].title.trim() == l.title?.trim().orEmpty())
    ) hs.removeAt(from)
    return hs
}

// ============================================================
//  Calendari & canali — corpo della richiesta di onboarding
// ============================================================

/**
 * Costruisce il corpo della richiesta di onboarding. Piccoli invarianti d'invio:
 * - P.IVA ripulita a sole lettere e cifre (o null se vuota);
 * - `propertiesCount` mai null ("1" di default);
 * - ogni casa porta i suoi `channels` e i dati importati uniti;
 * - l'iCal va solo in modalità `ical` con testo non vuoto;
 * - il link è quello dell'annuncio della stessa piattaforma, se c'è.
 */
fun onboardingBody(f: WizardForm): OnboardingBody {
    val houses = f.houses.map { h ->
        val channels = h.channels.map { ch ->
            val mode = h.modes[ch] ?: "channex"
            // A missing or blank iCal text yields a null icalImportUrl, even in ical mode.
            val icalText = h.icals[ch] ?: ""
            OnboardingChannel(
                platform = ch,
                mode = mode,
                icalImportUrl = if (mode == "ical" && icalText.trim().isNotEmpty()) icalText.trim() else null,
                listingUrl = h.listings.firstOrNull { it.platform == ch }?.url
            )
        }
        OnboardingHouse(
            title = h.title.trim(),
            city = h.city.trim().ifEmpty { null },
            type = h.type,
            guests = h.guests,
            channels = channels,
            imported = h.merged
        )
    }
    // Phone is prefix and digits joined by one space, e.g. "+39 3331234567". The VAT number keeps
    // letters too: " IT 123-456 " becomes "IT123456".
    return OnboardingBody(
        firstName = f.firstName.trim(),
        lastName = f.lastName.trim(),
        phone = f.phonePrefix + " " + f.digits,
        role = f.role ?: "owner",
        businessName = f.businessName.trim(),
        vatNumber = f.vatNumber.trim().takeIf { it.isNotEmpty() }?.filter { c -> c.isLetterOrDigit() },
        propertiesCount = f.propertiesCount ?: "1",
        houses = houses
    )
}

// ============================================================
//  Canali collegati — helper puri
// ============================================================

/**
 * Calendari collegati per una casa: i canali di [result] connessi ma non via
 * Channex, più quelli in [linkedHere], nell'ordine canonico [WIZARD_CHANNELS].
 * [linkedHere] = canali collegati in questa sessione di onboarding.
 */
fun calendarsLinked(result: HouseResult?, linkedHere: Set<String>): List<String> {
    // A null channex flag counts as not Channex, so such channels are listed.
    val scanned = (result?.channels ?: emptyList())
        .filter { it.connected && it.channex != true }.map { it.platform }
    // Output follows WIZARD_CHANNELS order; platforms outside that list are dropped.
    return WIZARD_CHANNELS.filter { it in scanned || it in linkedHere }
}

/**
 * Riga di stato "Canali": i canali nativi → "X collegato"; i calendari →
 * "calendario X". Se nulla è collegato, un testo rassicurante
 * ("Nessun canale per ora: …").
 */
fun doneChannelsLine(native: List<String>, calendars: List<String>): String {
    // Native names are used as given; only calendar names pass through wizardChannelName.
    val parts = native.map { "$it collegato" } + calendars.map { "calendario ${wizardChannelName(it)}" }
    return if (parts.isEmpty()) "Nessun canale per ora: li colleghi quando vuoi da Canali."
    else parts.joinToString(" · ")
}

/**
 * Nome leggibile del canale: airbnb→"Airbnb", holidu→"Holidu",
 * vrbo→"Vrbo", booking→"Booking.com"; altrimenti il canale con l'iniziale maiuscola.
 */
fun wizardChannelName(c: String): String = when (c) {
    "airbnb" -> "Airbnb"
    "booking" -> "Booking.com"
    "vrbo" -> "Vrbo"
    "holidu" -> "Holidu"
    else -> c.replaceFirstChar { it.titlecase(Locale.ITALIAN) }
}

/** Istruzioni iCal per piattaforma; gli altri canali ricevono un'istruzione generica. */
fun icalWhere(ch: String): String = when (ch) {
    "airbnb" -> "Su Airbnb: Calendario › Disponibilità › Collega i calendari › Esporta."
    "vrbo" -> "Su Vrbo: Calendario › Importa/Esporta › Esporta calendario."
    "booking" -> "Su Booking: Extranet › Tariffe e disponibilità › Sincronizza calendari › Esporta."
    else -> "Dal pannello del canale: sincronizzazione calendari › Esporta (link .ics)."
}
