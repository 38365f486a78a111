package it.selvitro.gest.ui.bookings

import it.selvitro.gest.data.model.BookingRowDTO
import it.selvitro.gest.ui.components.formatPriceSymbolFirst
import java.util.Locale

/** Etichetta del pill Filtri nella barra di controllo (core, puro). */
internal fun filtersPillTitle(extra: Int): String =
    if (extra > 0) "Filtri · $extra" else "Filtri"

/** Iniziali dell'avatar ospite dalla label (core, puro): prima lettera di nome e cognome. */
internal fun avatarInitials(name: String): String {
    // Splitting a blank string yields [""], so without the filter an empty name would give one
    // empty part.
    val parts = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    val first = parts.firstOrNull()?.take(1).orEmpty()
    // Middle names are skipped: "Anna Maria Rossi" → "AR". A single word gives one initial.
    val second = if (parts.size > 1) parts.last().take(1) else ""
    // Locale.ROOT keeps uppercasing independent of the device language. A blank name falls back to
    // "?".
    return (first + second).uppercase(Locale.ROOT).ifEmpty { "?" }
}

/** Importo mostrato nella riga: totale formattato col simbolo prima, o "—" se il prezzo non è noto. */
internal fun rowAmount(price: Double?): String = price?.let(::formatPriceSymbolFirst) ?: "—"

/** Riga conteggio del footer: "X di Y prenotazioni" (core, puro). */
internal fun footerText(visible: Int, total: Int): String = "$visible di $total prenotazioni"

/** Messaggio della lista vuota: con filtri attivi spiega che i filtri non matchano, altrimenti che
 *  l'org non ha prenotazioni. Core, puro. */
internal fun emptyMessage(activeFilters: Int): String =
    if (activeFilters > 0) {
        "Nessuna prenotazione corrisponde ai filtri selezionati."
    } else {
        "Non risultano ancora prenotazioni per questa organizzazione."
    }

/** Filtro client-side del preset: una prenotazione appartiene a un anno se la sua data inizio
 *  cade in quell'anno. Core, puro. */
internal fun visibleRows(rows: List<BookingRowDTO>, preset: ConsuntivoPreset?): List<BookingRowDTO> =
    if (preset == null) {
        rows
    } else {
        // Matches by string prefix, so it relies on dateStart beginning with the year: year 2024
        // keeps "2024-03-10" and drops "2023-12-31".
        rows.filter { it.dateStart.startsWith(preset.year.toString()) }
    }

/** Parsing del prezzo dal form filtri: vuoto → null (nessun filtro); anche la virgola decimale
 *  ("1,5") è accettata. Core, puro. */
internal fun parsedPrice(text: String): Double? {
    // The comma becomes a dot, so "1,5" → 1.5, but "1.234,5" turns into "1.234.5" and fails to
    // parse.
    val v = text.trim().replace(',', '.')
    if (v.isEmpty()) return null
    // Negative or unparseable input also yields null, so it is treated like an empty field (no
    // filter): "-5" → null.
    return v.toDoubleOrNull()?.takeIf { it >= 0.0 }
}

/** "Mostra altre" visibile finché il server ne ha altre e l'ultima pagina caricata non era vuota.
 *  Core, puro, testabile. */
internal fun hasMoreAfter(loaded: Int, total: Int, lastPageCount: Int): Boolean =
    loaded < total && lastPageCount > 0

/** Prefetch dell'infinite scroll: la pagina successiva parte quando l'utente sta per finire
 *  le righe, non all'ultima riga. Core, puro, testabile. */
internal fun shouldPrefetch(index: Int, loadedCount: Int): Boolean =
    index >= loadedCount - PREFETCH_THRESHOLD

/** Righe a distanza dalla fine alle quali si prefetcha. */
private const val PREFETCH_THRESHOLD = 8
