package it.selvitro.gest.ui.bookings

import it.selvitro.gest.data.model.BookingDetailDTO
import java.net.URLEncoder
import java.time.LocalDate

// ── Logica pura della scheda prenotazione ───────────────────────────────────────

private val weekdays = listOf("lunedì", "martedì", "mercoledì", "giovedì", "venerdì", "sabato", "domenica")

/**
 * Null, empty and whitespace-only text all give null; otherwise the trimmed text.
 */
fun String?.trimmedOrNull(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

/** Nome ospite mostrato in scheda; vuoto → "Ospite". */
fun detailGuestName(b: BookingDetailDTO): String = b.guestName.trimmedOrNull() ?: "Ospite"

/** ISO (yyyy-MM-dd) → "lunedì" … "domenica". Data non parsabile → "". */
fun weekdayLabel(iso: String): String =
    runCatching { weekdays[LocalDate.parse(iso).dayOfWeek.value - 1] }.getOrDefault("")

/** "1 ospite" / "N ospiti". */
fun detailGuestsLabel(n: Int): String = if (n == 1) "1 ospite" else "$n ospiti"

// Gating pulsanti.
fun canConfirm(b: BookingDetailDTO): Boolean = b.status == "pending"
/**
 * Null, blank or any status other than exactly "paid" after trimming allows marking as paid.
 */
fun canMarkPaid(b: BookingDetailDTO): Boolean = b.paymentStatus.trimmedOrNull() != "paid"
fun canCancel(b: BookingDetailDTO): Boolean = b.status != "cancelled"

/** Card pagamento visibile solo se c'è un importo (priceTotal) o uno stato pagamento. */
fun showsPaymentCard(b: BookingDetailDTO): Boolean =
    b.priceTotal != null || b.paymentStatus.trimmedOrNull() != null

// ── URI azioni esterne ──────────────────────────────────────────────────────────

/** tel: URI dal numero (solo cifre e '+'). */
fun telUri(phone: String): String? {
    // '+' is kept wherever it appears, e.g. "+39 333-1234" gives "tel:+393331234".
    val digits = phone.filter { it.isDigit() || it == '+' }
    return digits.takeIf { it.isNotEmpty() }?.let { "tel:$it" }
}

/** wa.me link per WhatsApp. */
fun whatsAppUrl(phone: String): String? {
    val raw = phone.filter { it.isDigit() }
    val digits = if (raw.startsWith("00")) raw.drop(2) else raw
    return digits.takeIf { it.isNotEmpty() }?.let { "https://wa.me/$it" }
}

/** geo: URI per ricerca sulla mappa. */
fun mapsUri(title: String): String? {
    val q = title.trim()
    if (q.isEmpty()) return null
    // URLEncoder turns spaces into '+', so they are rewritten as %20; a literal '+' is already
    // encoded as %2B and is unaffected.
    return "geo:0,0?q=" + URLEncoder.encode(q, Charsets.UTF_8).replace("+", "%20")
}

/** Link "Apri sull'OTA": solo se reservationUrl è una URL http(s); altrimenti l'azione non compare. */
fun otaUrl(raw: String?): String? {
    val u = raw?.trim() ?: return null
    return u.takeIf { it.matches(Regex("^https?://\\S+$", RegexOption.IGNORE_CASE)) }
}

/**
 * Azioni esterne della scheda: solo le disponibili, dati dal DTO.
 * "Apri in Mappe" usa il nome struttura: geo:0,0?q=<nome>.
 */
fun detailActions(b: BookingDetailDTO): List<DetailAction> = buildList {
    // The order of the adds sets the order of the actions shown.
    val phone = b.guestPhone.trimmedOrNull()
    if (phone != null) telUri(phone)?.let { add(DetailAction("call", "Chiama $phone", it)) }
    if (phone != null) whatsAppUrl(phone)?.let { add(DetailAction("whatsapp", "Scrivi su WhatsApp", it)) }
    b.guestEmail.trimmedOrNull()?.let { add(DetailAction("email", "Scrivi a $it", "mailto:$it")) }
    mapsUri(b.propertyTitle)?.let { add(DetailAction("maps", "Apri in Mappe", it)) }
    otaUrl(b.reservationUrl)?.let { add(DetailAction("ota", "Apri sull'OTA di origine", it, DetailActionKind.InApp)) }
}

// ── Applicazione ottimistica al DTO ─────────────────────────────────────────────

fun BookingDetailDTO.optimisticConfirm(): BookingDetailDTO = copy(status = "confirmed")
fun BookingDetailDTO.optimisticCancel(): BookingDetailDTO = copy(status = "cancelled")
fun BookingDetailDTO.optimisticPaid(): BookingDetailDTO = copy(paymentStatus = "paid")
/**
 * Only an empty string becomes null; whitespace-only notes are kept.
 */
fun BookingDetailDTO.optimisticNotes(text: String): BookingDetailDTO = copy(notes = text.ifEmpty { null })

/** Motivo di annullamento: testo trimmato, vuoto → null. */
fun cancelReason(text: String): String? = text.trim().ifEmpty { null }
