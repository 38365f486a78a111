package it.selvitro.gest.ui.reviews

import androidx.compose.ui.graphics.Color
import it.selvitro.gest.data.model.ReviewRowDTO
import it.selvitro.gest.ui.home.Star
import it.selvitro.gest.ui.theme.GestColor
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** Chiave canale normalizzata: whitespace rimosso, vuoto/null ⇒ "direct". */
fun reviewSourceKey(source: String?): String {
    val s = source?.trim()
    // A whitespace-only source such as "  " also maps to "direct". Matching in the callers is
    // exact and case-sensitive.
    return if (s.isNullOrEmpty()) "direct" else s
}

fun reviewSourceLabel(source: String?): String =
    when (val key = reviewSourceKey(source)) {
        "airbnb" -> "Airbnb"
        "booking" -> "Booking.com"
        "vrbo" -> "Vrbo"
        "holidu" -> "Holidu"
        "google" -> "Google"
        "direct" -> "Diretto"
        // Canale sconosciuto: capitalizzazione first-char-only del valore
        // grezzo (key già whitespace-trimmato da reviewSourceKey).
        else -> key.take(1).uppercase() + key.drop(1)
    }

fun reviewSourceColor(source: String?): Color =
    when (reviewSourceKey(source)) {
        "airbnb" -> GestColor.channelAirbnb
        "booking" -> GestColor.channelBooking
        "vrbo" -> GestColor.channelVrbo
        "holidu" -> GestColor.channelHolidu
        "direct" -> GestColor.channelDirect
        else -> GestColor.channelOther                // google + sconosciuti
    }

/** "—" per null, altrimenti una cifra decimale con virgola, half-to-even. */
fun reviewAverageLabel(avg: Double?): String {
    if (avg == null) return "—"
    val format = DecimalFormat("0.0", DecimalFormatSymbols(Locale.ITALY))
    // 4.25 is exactly representable as a double and rounds to "4,2", while 4.75 rounds to "4,8".
    // Locale.ITALY supplies the comma.
    format.roundingMode = RoundingMode.HALF_EVEN
    return format.format(avg)
}

/** Singolare "1 recensione"; plurale "N recensioni". */
fun reviewsCountLabel(n: Int): String = if (n == 1) "1 recensione" else "$n recensioni"

/**
 * 5 stelle discrete (griglia di quarti): piena se `rating - (i-1) >= 0.75`,
 * mezza se `>= 0.25`, altrimenti vuota.
 */
fun reviewStars(rating: Double): List<Star> =
    (1..5).map { i ->
        val frac = rating - (i - 1)
        // Order matters: 0.75 is tested before 0.25. For a rating of 3.6, stars 1–3 have frac ≥ 1
        // and are full, star 4 (0.6) is half, and star 5 (-0.4) is empty.
        when {
            frac >= 0.75 -> Star.Full
            frac >= 0.25 -> Star.Half
            else -> Star.Empty
        }
    }

/** Espandibile se il commento supera 140 caratteri o la risposta 90, o se uno dei due va a capo. */
fun isExpandable(r: ReviewRowDTO): Boolean {
    val c = r.comment?.trim().orEmpty()
    val re = r.reply?.trim().orEmpty()
    // Lengths are counted after trimming, so leading or trailing spaces and newlines never make a
    // row expandable.
    return c.length > 140 || c.contains('\n') || re.length > 90 || re.contains('\n')
}

/**
 * For example, (10, 25) gives "10 di 25 recensioni", and a total of 1 uses the singular.
 */
fun reviewsFooter(loaded: Int, total: Int): String =
    "$loaded di ${reviewsCountLabel(total)}"

/**
 * Ci sono altre recensioni solo se `loaded < total` e l'ultima pagina
 * ricevuta non era vuota (`lastPageCount > 0`).
 */
fun hasMoreReviews(loaded: Int, total: Int, lastPageCount: Int): Boolean =
    loaded < total && lastPageCount > 0
