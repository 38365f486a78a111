package it.selvitro.gest.ui.channels.direct

/** Risultato breve e friendly di un import. */
data class ImportSummary(
    val message: String? = null,
    val reservations: Int? = null,
    val priceDays: Int? = null,
    val closedDays: Int? = null,
    /** Numero di giorni in conflitto tra SelviTro e il canale. */
    val conflicts: Int = 0,
    val conflictDates: List<String> = emptyList(),
    val ratePlans: Int? = null,
    val pricesReadable: Boolean? = null,
) {
    /** Riassunto "Importati ..." o il messaggio del backend. */
    val text: String?
        get() {
            // Se il backend manda una frase gia' pronta, usiamo quella (trimmed).
            message?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
            // A null or zero price-day count is left out, but zero reservations still prints "0
            // prenotazioni".
            val parts = listOfNotNull(
                reservations?.let { "$it ${if (it == 1) "prenotazione" else "prenotazioni"}" },
                priceDays?.takeIf { it > 0 }?.let { "$it ${if (it == 1) "giorno" else "giorni"} di prezzi" },
            )
            return if (parts.isEmpty()) null else "Importati " + parts.joinToString(" e ") + "."
        }

    /** true se ci sono conflitti (giorni diversi tra SelviTro e il canale). */
    val hasConflicts: Boolean get() = conflicts > 0

    /**
     * Messaggio friendly sui conflitti, con al massimo 5 date di esempio
     * ("17 apr", "18 mag", ...).
     */
    val conflictText: String?
        get() {
            if (!hasConflicts) return null
            val shown = conflictDates.mapNotNull { shortDate(it) }
            val examples = if (shown.isEmpty()) null else {
                // Unparsable dates are dropped before counting, so 7 valid dates show the first 5
                // plus an ellipsis.
                shown.take(5).joinToString(", ") + if (shown.size > 5) "…" else ""
            }
            // Con un messaggio del backend mostriamo solo le date da controllare.
            if (!message.isNullOrBlank()) {
                // A blank message falls through to the full sentence; with a message but no
                // parsable date, nothing is shown.
                return if (examples != null) "Giorni da controllare: $examples." else null
            }
            val head = if (conflicts == 1) "1 giorno è diverso"
                       else "$conflicts giorni sono diversi"
            val tail = examples?.let { " ($it)" } ?: ""
            return "$head tra SelviTro e il canale$tail: li abbiamo lasciati come li avevi messi tu. Controllali nel calendario."
        }

    companion object {
        private val months = listOf("gen", "feb", "mar", "apr", "mag", "giu", "lug", "ago", "set", "ott", "nov", "dic")
        /** "2026-04-17" -> "17 apr" (null se non parsabile). */
        fun shortDate(iso: String): String? {
            // Only the start of the string must match, so "2026-04-17T10:00" also parses; the day
            // is not range-checked, so "2026-04-31" gives "31 apr".
            val m = Regex("^(\\d{4})-(\\d{2})-(\\d{2})").find(iso) ?: return null
            val month = m.groupValues[2].toInt()
            if (month !in 1..12) return null
            return "${m.groupValues[3].toInt()} ${months[month - 1]}"
        }
    }
}
