/*
 * Serializable request payload carrying a required name plus an optional VAT number and contact
 * email.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateOrgBody(
    val name: String,
    val vatNumber: String? = null,
    val contactEmail: String? = null,
)
