/*
 * Holds optional prefill values for the connect flow, where null means unset.
 */
package it.selvitro.gest.ui.channels

data class ConnectPreset(
    val propertyId: String?,
    val platform: String?,
    val icalImportUrl: String?,
    val externalListingUrl: String?,
)
