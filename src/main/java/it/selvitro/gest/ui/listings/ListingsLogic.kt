package it.selvitro.gest.ui.listings

import it.selvitro.gest.data.model.ChannelDTO
import it.selvitro.gest.data.model.CreateListingBody
import it.selvitro.gest.data.model.PropertyDTO
import it.selvitro.gest.ui.bookings.parsedPrice

/*
 * Logica pura del flusso annunci. Solo funzioni pure su valori già di dominio.
 */

/** Piattaforme per immobile, dai soli canali `enabled = true`. */
fun channelPlatformsByProperty(channels: List<ChannelDTO>): Map<String, List<String>> =
    channels.filter { it.enabled }
        .groupBy { it.propertyId }
        .mapValues { (_, v) -> v.map { it.platform } }

/**
 * Colori dei punti canale sotto ogni annuncio: preferisce le piattaforme note (un punto per
 * piattaforma); altrimenti ripiega su `channelCount` punti neutri, capati a 5.
 */
fun channelDots(p: PropertyDTO, platforms: List<String>?): List<String> =
    if (platforms.isNullOrEmpty()) {
        // Approssimazione senza piattaforme note: neutri "other".
        List(minOf(p.channelCount, 5)) { "other" }
    } else {
        // At most five dots, the same cap as the neutral fallback. With 7 enabled platforms only
        // the first 5 in channel order show. Two enabled channels on the same platform give two
        // dots. channelCount is used only when the list is null or empty, so channelCount 8 gives
        // five "other".
        platforms.take(5)
    }

/**
 * Regola "live" della sezione Pubblicati: `published` O `active`.
 */
fun isLiveStatus(status: String): Boolean = status == "published" || status == "active"

/** Guardia di submit di Nuovo annuncio: titolo richiesto, prezzo (se immesso) valido. */
fun createListingCanSubmit(title: String, priceText: String, submitting: Boolean): Boolean =
    !submitting && title.isNotBlank() && (priceText.isEmpty() || parsedPrice(priceText) != null)

/** Body di creazione annuncio. */
fun createListingBody(
    title: String,
    city: String,
    type: String?,
    guests: Int,
    priceText: String,
): CreateListingBody = CreateListingBody(
    title = title.trim(),
    city = city.trim().ifEmpty { null },
    type = type,
    guests = guests,
    pricePerNight = if (priceText.isEmpty()) null else parsedPrice(priceText),
)

/** Tipi di immobile (chiave backend → etichetta IT). */
val propertyTypeOptions: List<Pair<String, String>> = listOf(
    "apartment" to "Appartamento",
    "villa" to "Villa",
    "private_room" to "Camera privata",
    "shared_room" to "Camera condivisa",
    "vacation_home" to "Casa vacanze",
    "hotel" to "Hotel",
    "b_and_b" to "B&B",
)
