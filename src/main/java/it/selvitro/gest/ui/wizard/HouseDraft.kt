package it.selvitro.gest.ui.wizard

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.UUID

data class HouseDraft(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "",
    val city: String = "",
    val listings: List<ImportedListing> = emptyList(),
    val extraChannels: List<String> = emptyList(),
    val modes: Map<String, String> = emptyMap(),
    val icals: Map<String, String> = emptyMap(),
) {
    val isEmpty get() = title.isBlank() && listings.isEmpty()
    /**
     * Follows WIZARD_CHANNELS order, and each channel appears once however many listings share it.
     */
    val channels get() = WIZARD_CHANNELS.filter {
        listings.any { l -> l.platform == it } || extraChannels.contains(it)
    }

    // Annunci confermati per primi, quelli parziali in coda.
    val ordered get() = listings.filter { !it.partial } + listings.filter { it.partial }

    // i dati struttura si leggono dagli annunci: primo valore non nullo
    val type get() = ordered.firstNotNullOfOrNull { it.type }
    /**
     * Only the first non-null count is checked: if it falls outside 1..50 the result is null, even
     * when a later listing has a valid one.
     */
    val guests get() = ordered.firstNotNullOfOrNull { it.guests }?.takeIf { it in 1..50 }

    // l'annuncio "pieno" della casa: per ogni campo il primo valore non nullo,
    // con precedenza ai dati certi; le foto (al massimo 20) vengono
    // dall'annuncio che ne ha di piu'.
    val merged: OnboardingImported? get() {
        val ld = ordered
        val base = ld.firstOrNull() ?: return null
        // On a tie maxByOrNull keeps the first, so among equal galleries a confirmed listing wins.
        val galleryOwner = ld.maxByOrNull { it.photos.size }
        return OnboardingImported(
            platform = base.platform,
            url = base.url,
            description = ld.firstNotNullOfOrNull { it.description },
            cin = ld.firstNotNullOfOrNull { it.cin },
            bedrooms = ld.firstNotNullOfOrNull { it.bedrooms },
            beds = ld.firstNotNullOfOrNull { it.beds },
            bathrooms = ld.firstNotNullOfOrNull { it.bathrooms },
            lat = ld.firstNotNullOfOrNull { it.lat },
            lng = ld.firstNotNullOfOrNull { it.lng },
            photos = galleryOwner?.photos?.take(20) ?: emptyList(),
        )
    }

    // riepilogo dei dati importati, separati da " · "
    val factsLine: String? get() {
        val i = merged ?: return null
        val out = buildList {
            guests?.let { add(if (it == 1) "1 ospite" else "$it ospiti") }
            i.bedrooms?.let { add(if (it == 1) "1 camera" else "$it camere") }
            i.beds?.let { add(if (it == 1) "1 letto" else "$it letti") }
            // Half baths print with the Italian comma: 1.5 gives "1,5 bagni", 2.0 gives "2 bagni".
            i.bathrooms?.let { b ->
                add(if (b == 1.0) "1 bagno" else DecimalFormat("0.#", DecimalFormatSymbols(Locale.ITALY)).format(b) + " bagni")
            }
            if (i.photos.isNotEmpty()) add("${i.photos.size} foto")
            if (i.description != null) add("descrizione")
            i.cin?.let { add("CIN $it") }
            if (i.lat != null) add("posizione")
        }
        // Null, not an empty string, when nothing was imported.
        return if (out.isEmpty()) null else out.joinToString(" · ")
    }

    /** Prende dall'annuncio nome e città se sono vuoti. */
    fun fillFrom(l: ImportedListing): HouseDraft = copy(
        title = title.ifBlank { l.title ?: title },
        city = city.ifBlank { l.city ?: city },
    )
}
