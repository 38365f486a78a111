package it.selvitro.gest.ui.bookings

import it.selvitro.gest.data.model.CreateBookingBody

/** Form di creazione prenotazione manuale: validazione (range date, campi
 *  obbligatori, prezzo numerico) e costruzione del body. */
data class CreateForm(
    val propertyId: String?,
    val arrival: String,
    val departure: String,
    val guestName: String,
    val priceText: String
) {
    /** Check-out strettamente dopo check-in, confrontando stringhe ISO (yyyy-MM-dd)
     *  in ordine lessicografico. */
    val isRangeValid: Boolean get() = departure > arrival

    /** Prezzo presente ma non numerico. */
    val priceInvalid: Boolean get() = priceText.isNotEmpty() && parsedPrice(priceText) == null

    /**
     * False while a submit is in progress, with no property, with departure not after arrival, or
     * with a blank guest name. An empty price is allowed and is sent as null; only a non-numeric
     * price blocks submitting.
     */
    fun canSubmit(submitting: Boolean): Boolean =
        !submitting && propertyId != null && isRangeValid && guestName.isNotBlank() && !priceInvalid

    /** phone/email passati dal chiamante; se vuoti dopo il trim diventano null. */
    fun body(phone: String, email: String) = CreateBookingBody(
        propertyId = propertyId.orEmpty(),
        dateStart = arrival,
        dateEnd = departure,
        guestName = guestName.trim(),
        guestEmail = email.trim().ifEmpty { null },
        guestPhone = phone.trim().ifEmpty { null },
        priceTotal = if (priceText.isEmpty()) null else parsedPrice(priceText)
    )
}
