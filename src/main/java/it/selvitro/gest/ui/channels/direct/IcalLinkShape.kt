package it.selvitro.gest.ui.channels.direct

import java.net.URI
import java.util.Locale

/**
 * Pre-controllo lato client del link Airbnb/Booking. E' un'euristica veloce
 * per l'errore piu' comune ("ho incollato l'URL della PAGINA dell'annuncio").
 * Falso negativo possibile se l'URL non ha "ical" nel path.
 */
object IcalLinkShape {
    // airbnb.it, airbnb.com, airbnb.co.uk, ...
    private val airbnbHost = Regex("(^|\\.)airbnb\\.[a-z.]+$")

    /** true se e' un link alla pagina della struttura (non un link iCal). */
    fun isOTAPage(raw: String): Boolean {
        val u = runCatching { URI(raw.trim()) }.getOrNull() ?: return false
        // Scheme-less text such as "airbnb.it/rooms/1" has no host, so it is never flagged.
        val host = u.host?.lowercase() ?: return false
        val isBooking = host == "booking.com" || host.endsWith(".booking.com")
        val isAirbnb = airbnbHost.containsMatchIn(host)
        if (!isBooking && !isAirbnb) return false
        // Host and path are searched, never the query; "ical" anywhere in them counts as an iCal
        // link.
        val full = "$host${u.path ?: ""}".lowercase()
        // Un link iCal reale porta "ical" nel path (/calendar/ical/..., ical...ics).
        return !full.contains("ical")
    }
}
