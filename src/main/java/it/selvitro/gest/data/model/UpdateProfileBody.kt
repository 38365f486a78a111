/*
 * Serializable payload of four required strings: first name, last name, phone and business name.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileBody(
    val firstName: String,
    val lastName: String,
    val phone: String,
    val businessName: String
)
