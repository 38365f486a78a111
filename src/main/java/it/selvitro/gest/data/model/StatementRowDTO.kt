/*
 * Serializable row of one booking's statement, holding the property, guest, stay dates and night
 * count, plus money amounts that are null when missing from the input.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * DTO della riga estratto conto di una prenotazione.
 */
@Serializable
data class StatementRowDTO(
    val bookingId:       String,
    val propertyId:      String,
    val propertyTitle:   String,
    val guestName:       String? = null,
    val dateStart:       String,
    val dateEnd:         String,
    val nights:          Int,
    val lordo:           Double? = null,
    val detrazioni:      Double? = null,
    val netto:           Double? = null,
    val commissione:     Double? = null,
    val quotaHost:       Double? = null,
    val cityTax:         Double? = null,
) {
    /**
     * Has no backing field, so kotlinx.serialization leaves it out; it always returns bookingId.
     */
    val id: String get() = bookingId
}
