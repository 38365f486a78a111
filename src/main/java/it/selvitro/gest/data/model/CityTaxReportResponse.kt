/*
 * Models a monthly city-tax report as nested kotlinx-serializable data classes, where each
 * Property holds its Settings, per-booking Rows with their Tax figures, totals and a Status.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CityTaxReportResponse(
    val month: String,
    val properties: List<Property>,
) {
    @Serializable
    data class Property(
        val propertyId: String,
        val title: String,
        val settings: Settings,
        val rows: List<Row>,
        val due: Double,
        val otaCollected: Double,
        val taxedPresences: Int,
        val exempt: Int,
        val estimated: Int,
        val status: Status,
    ) {
        /**
         * Getter-only alias of propertyId with no backing field, so it is not serialized.
         */
        val id: String
            get() = propertyId
    }

    /**
     * Every field defaults to null, so decoding accepts missing keys and callers must handle unset
     * values.
     */
    @Serializable
    data class Settings(
        val rate: Double? = null,
        val maxNights: Int? = null,
        val exemptUnderAge: Int? = null,
        val officeEmail: String? = null,
    )

    @Serializable
    data class Row(
        val bookingId: String,
        val guest: String,
        val country: String? = null,
        val dateStart: String,
        val dateEnd: String,
        val channel: String,
        val tax: Tax,
        val collectedBy: String? = null,
        val collectedFromGuest: Boolean,
    ) {
        /**
         * Same alias pattern, returning bookingId.
         */
        val id: String
            get() = bookingId
    }

    /**
     * Guest counts and amount may be absent, while nights, taxedNights and both flags are required
     * when decoding.
     */
    @Serializable
    data class Tax(
        val configured: Boolean,
        val taxedGuests: Int? = null,
        val exemptGuests: Int? = null,
        val nights: Int,
        val taxedNights: Int,
        val amount: Double? = null,
        val estimated: Boolean,
    )

    @Serializable
    data class Status(
        val sentAt: String? = null,
        val sentTo: String? = null,
        val paidAt: String? = null,
    )
}
