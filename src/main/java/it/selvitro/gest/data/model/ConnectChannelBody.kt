/*
 * Serializable holder for property id, platform and iCal URL; listing URL defaults to null.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ConnectChannelBody(
    val propertyId: String,
    val platform: String,
    val icalImportUrl: String,
    val externalListingUrl: String? = null,
)
