package it.selvitro.gest.ui.cleaning

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import it.selvitro.gest.data.model.BookingRowDTO
import it.selvitro.gest.data.model.CleaningTaskDTO
import it.selvitro.gest.ui.home.todayRome
import it.selvitro.gest.ui.theme.GestColor
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

internal const val CLEANING_CHECKOUT_WINDOW_DAYS = 14L
internal const val CLEANING_WINDOW_DAYS = 30L

/** Finestra caricata dalla schermata (oggi → +30 gg, check-out fino a +14 gg). */
@Immutable
data class CleaningWindows(val from: String, val to: String, val checkoutTo: String)

/**
 * Dates are ISO yyyy-MM-dd strings, which sort in date order as plain text. The string range in
 * upcomingCheckouts relies on that.
 */
internal fun cleaningWindows(today: LocalDate = todayRome()) = CleaningWindows(
    from = today.toString(),
    to = today.plusDays(CLEANING_WINDOW_DAYS).toString(),
    checkoutTo = today.plusDays(CLEANING_CHECKOUT_WINDOW_DAYS).toString(),
)

/** Il tap ruota da_fare → in_corso → fatta → da_fare. */
internal fun nextCleaningStatus(status: String): String = when (status) {
    "da_fare" -> "in_corso"
    "in_corso" -> "fatta"
    else -> "da_fare"
}

/**
 * Any other status is shown with underscores turned into spaces, so "da_rivedere" becomes "da
 * rivedere".
 */
internal fun cleaningStatusLabel(status: String): String = when (status) {
    "da_fare" -> "Da fare"
    "in_corso" -> "In corso"
    "fatta" -> "Fatta"
    else -> status.replace('_', ' ')
}

internal fun cleaningStatusColor(status: String): Color = when (status) {
    "da_fare" -> GestColor.statusPending
    "in_corso" -> GestColor.statusCompleted
    "fatta" -> GestColor.statusConfirmed
    else -> GestColor.statusDefault
}

private val dayFormatter = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ITALIAN)

/** "Oggi · martedì 18 luglio" / "Domani · …" / "giovedì 20 luglio" (riferito a Roma). */
internal fun cleaningDayLabel(iso: String, today: LocalDate = todayRome()): String {
    // Text that is not an ISO date is shown unchanged.
    val d = runCatching { LocalDate.parse(iso) }.getOrNull() ?: return iso
    val base = d.format(dayFormatter)
    return when (d) {
        today -> "Oggi · $base"
        today.plusDays(1) -> "Domani · $base"
        else -> base
    }
}

/** Raggruppa per data ascendente. Pura → testabile. */
internal fun groupCleaningByDate(tasks: List<CleaningTaskDTO>): List<Pair<String, List<CleaningTaskDTO>>> =
    tasks.groupBy { it.scheduledDate }.toSortedMap().toList()

/**
 * Check-out imminenti da coprire: prenotazioni (cancelled esclusi) con dateEnd nella finestra,
 * dedup su (propertyId, dateEnd), ordinato per data uscita.
 */
internal fun upcomingCheckouts(
    bookings: List<BookingRowDTO>, from: String, to: String,
): List<BookingRowDTO> = bookings
    .filter { it.status != "cancelled" && it.dateEnd in from..to }
    .distinctBy { "${it.propertyId}|${it.dateEnd}" }
    .sortedBy { it.dateEnd }

/**
 * Check-out senza task pulizia: nessun task con stesso propertyId e scheduledDate = dateEnd.
 */
internal fun uncoveredCheckouts(
    checkouts: List<BookingRowDTO>, tasks: List<CleaningTaskDTO>,
): List<BookingRowDTO> = checkouts.filter { bk ->
    tasks.none { it.propertyId == bk.propertyId && it.scheduledDate == bk.dateEnd }
}

/**
 * Costo pulizia dal campo testo: spazi ignorati, "," e "." entrambi ok, vuoto = null.
 * Non numerico/negativo/non finito → null.
 */
internal fun parseCleaningCost(text: String): Double? {
    // Only ASCII spaces are removed inside the text. A comma becomes a decimal point, so "12,50"
    // gives 12.5, while "1.234,5" turns into "1.234.5" and fails to parse.
    val t = text.trim().replace(" ", "").replace(',', '.')
    // Text made only of spaces ends up here as null, and cleaningCanSubmit then returns false
    // because the raw text is not empty.
    if (t.isEmpty()) return null
    val v = t.toDoubleOrNull() ?: return null
    return v.takeIf { it >= 0 && !it.isInfinite() && !it.isNaN() }
}

/**
 * Abilitazione "Crea": nessun invio in corso, immobile scelto e costo valido (il vuoto è
 * consentito). Pura → testabile.
 */
internal fun cleaningCanSubmit(submitting: Boolean, propertyId: String?, costText: String): Boolean =
    !submitting && propertyId != null && (costText.isEmpty() || parseCleaningCost(costText) != null)
