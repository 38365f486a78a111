/*
 * Holds one property's home overview figures as a kotlinx serializable value, with an optional
 * nested OverviewHomeGuestDTO.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * Input may omit blocked30, nextArrival and guest, which then decode as null, but decoding fails
 * if any other field is missing.
 */
@Serializable
data class OverviewHomePropertyDTO(
    val propertyId: String,
    val revenueYear: Double,
    val bookingsYear: Int,
    val unpricedYear: Int,
    val occupied30: Int,
    val blocked30: Int? = null,
    val today: String,
    val nextArrival: String? = null,
    val syncError: Boolean,
    val guest: OverviewHomeGuestDTO? = null,
)
