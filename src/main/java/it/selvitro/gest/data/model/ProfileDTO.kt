/*
 * Account profile from the API; every field is optional, so a partial reply still decodes, with
 * both flags false.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileDTO(
    val firstName: String? = null,
    val lastName: String? = null,
    val phone: String? = null,
    val businessName: String? = null,
    val email: String? = null,
    val ibanMasked: String? = null,
    val stripeConnected: Boolean = false,
    val payoutEnabled: Boolean = false,
)
