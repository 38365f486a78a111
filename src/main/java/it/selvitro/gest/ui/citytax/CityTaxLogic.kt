package it.selvitro.gest.ui.citytax

import it.selvitro.gest.data.model.CityTaxReportResponse
import it.selvitro.gest.ui.components.formatPrice
import it.selvitro.gest.ui.earnings.monthLabelIT
import it.selvitro.gest.ui.home.todayRome
import it.selvitro.gest.ui.management.YearMonth
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

const val CSV_HEADER =
    "Struttura;Mese;Ospite;Paese;Arrivo;Partenza;Canale;Notti nel mese;Notti tassate" +
            ";Ospiti tassati;Esenti;Tariffa;Importo;Versata da;Incassata;Stima"

private val shortFmt = DateTimeFormatter.ofPattern("d MMM", Locale.ITALIAN)

/** Il mese predefinito è quello precedente a quello attuale. */
fun defaultCityTaxMonth(today: LocalDate = todayRome()): YearMonth =
    YearMonth(today.year, today.monthValue).shift(-1)

/** "1 mag", nel fuso di Roma. Stringa vuota se l'orario non si legge. */
fun cityTaxShortDate(iso: String?): String {
    if (iso == null) return ""
    return runCatching {
        // The instant is converted to Rome time, so a late-evening UTC time can fall on the next
        // day.
        OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.of("Europe/Rome")).toLocalDate().format(shortFmt)
    }.getOrDefault("")
}

/** "2 mag → 5 mag". Una data che non si legge resta com'è. */
fun cityTaxRange(a: String, b: String): String {
    fun part(s: String) =
        runCatching { LocalDate.parse(s).format(shortFmt) }.getOrDefault(s)
    return "${part(a)} → ${part(b)}"
}

/**
 * Bandiera dal codice paese di due lettere. Null se il codice non è di due lettere A-Z.
 */
fun flag(cc: String?): String? {
    if (cc == null) return null
    val s = cc.uppercase()
    if (s.length != 2) return null
    for (char in s) {
        // Only ASCII A–Z pass. An accented letter is rejected even after uppercase.
        if (char.code !in 'A'.code..'Z'.code) return null
    }
    // Ogni lettera diventa il suo simbolo indicatore regionale.
    return s.map { char -> String(Character.toChars(0x1F1E6 + (char - 'A'))) }
        .joinToString("")
}

/** Lo stato della comunicazione della struttura. */
fun statusChip(p: CityTaxReportResponse.Property): StatusChip = when {
    // The order decides precedence: paid beats sent, and sent beats empty or unset.
    p.status.paidAt != null -> StatusChip("Versata · ${cityTaxShortDate(p.status.paidAt)}", ChipTone.Paid)
    p.status.sentAt != null -> StatusChip("Inviata · ${cityTaxShortDate(p.status.sentAt)}", ChipTone.Sent)
    p.rows.isEmpty() -> StatusChip("Nessun soggiorno", ChipTone.Empty)
    p.settings.rate == null -> StatusChip("Tariffa da impostare", ChipTone.Unset)
    else -> StatusChip("Da inviare", ChipTone.ToSend)
}

/**
 * Vero quando TUTTE le strutture con soggiorni hanno la tariffa da impostare.
 */
fun allUnset(visible: List<CityTaxReportResponse.Property>): Boolean =
    visible.isNotEmpty() &&
            visible.filter { it.rows.isNotEmpty() }.all { it.settings.rate == null }

/** Quante strutture con soggiorni non hanno ancora la tariffa. */
fun unsetCount(visible: List<CityTaxReportResponse.Property>): Int =
    visible.count { it.settings.rate == null && it.rows.isNotEmpty() }

fun unsetTitle(n: Int): String =
    "Tariffa da impostare in $n ${if (n == 1) "struttura" else "strutture"}"

/** Il testo a destra: i soggiorni non conteggiati, o il totale. */
fun cardTrailing(p: CityTaxReportResponse.Property): String =
    if (p.settings.rate == null && p.rows.isNotEmpty()) {
        "${p.rows.size} ${if (p.rows.size == 1) "soggiorno" else "soggiorni"}"
    } else {
        "Totale ${formatPrice(p.due)}"
    }

/**
 * La riga sotto il nome: le impostazioni con cui si è arrivati a quella cifra.
 */
fun settingsLine(p: CityTaxReportResponse.Property): String = listOfNotNull(
    p.settings.rate?.let { "${formatPrice(it)} per ospite a notte" } ?: "Tariffa non impostata",
    p.settings.maxNights?.let { "max $it notti" },
    p.settings.exemptUnderAge?.let { "esenti sotto i $it anni" },
    p.settings.officeEmail?.let { "Comune: $it" },
).joinToString(" · ")

/** "3 soggiorni sono stimati: …". */
fun estimatedNote(n: Int): String {
    val word = if (n == 1) "soggiorno è stimato" else "soggiorni sono stimati"
    return "$n $word: manca il check-in online, gli ospiti vengono dalla prenotazione."
}

/**
 * Il calcolo leggibile: "2 mag → 5 mag · 1 tassati × 3 notti · 1 esenti · stima".
 */
fun rowDetail(r: CityTaxReportResponse.Row): String {
    val b = StringBuilder()
    // Missing taxed guests are shown as 0.
    b.append("${cityTaxRange(r.dateStart, r.dateEnd)} · ${r.tax.taxedGuests ?: 0} tassati × ${r.tax.taxedNights} notti")
    val exempt = r.tax.exemptGuests?.takeIf { it > 0 }
    if (exempt != null) b.append(" · $exempt esenti")
    if (r.tax.estimated) b.append(" · stima")
    return b.toString()
}

fun cityTaxMonthTitle(m: YearMonth): String = "${monthLabelIT(m.month)} ${m.year}"

/** Un campo del CSV: niente separatori né a capo. */
fun csvCell(v: String): String {
    // A semicolon would split the cell. CR or LF would break the row.
    var s = v.replace(';', ',').replace('\r', ' ').replace('\n', ' ')
    // Un valore che inizia come una formula non deve diventare una formula del foglio.
    if (s.isNotEmpty() && "=+-@\t".contains(s[0])) s = "'$s"
    return s
}

/** Due decimali con la virgola: 5023.5 diventa "5023,50". Vuota se manca. */
fun eur(v: Double?): String = v?.let { String.format(Locale.ROOT, "%.2f", it) }?.replace('.', ',') ?: ""

fun cityTaxCsv(p: CityTaxReportResponse.Property, monthKey: String): String {
    val lines = mutableListOf(CSV_HEADER)
    for (r in p.rows) {
        // Sixteen slots, one per header column, so every row keeps the same width.
        val fields = List(16) { "" }.toMutableList()
        fields[0] = p.title
        fields[1] = monthKey
        fields[2] = r.guest
        fields[3] = r.country ?: ""
        fields[4] = r.dateStart
        fields[5] = r.dateEnd
        fields[6] = r.channel
        fields[7] = r.tax.nights.toString()
        fields[8] = r.tax.taxedNights.toString()
        fields[9] = r.tax.taxedGuests?.toString() ?: ""
        fields[10] = r.tax.exemptGuests?.toString() ?: ""
        fields[11] = eur(p.settings.rate)
        fields[12] = eur(r.tax.amount)
        // Any value other than "ota" counts as the property.
        fields[13] = if (r.collectedBy == "ota") "canale" else "struttura"
        fields[14] = if (r.collectedFromGuest) "sì" else "no"
        fields[15] = if (r.tax.estimated) "sì" else "no"
        lines += fields.joinToString(";") { csvCell(it) }
    }
    // Sixteen fields like the header: the label sits in column 3 and the total under Importo
    // (index 12).
    lines += ";;Totale da versare;;;;;;;;;;" + eur(p.due) + ";;;"
    // The leading BOM marks the file as UTF-8 for spreadsheet apps. Rows are joined with CRLF.
    return "\uFEFF" + lines.joinToString("\r\n")
}

fun cityTaxCsvName(title: String, monthKey: String): String {
    // Accented letters are kept. Each space becomes its own hyphen.
    val slug = title.lowercase().filter { it.isLetterOrDigit() || it == ' ' }
    return "imposta-soggiorno-$monthKey-${slug.replace(' ', '-')}.csv"
}
