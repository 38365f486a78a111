/*
 * Serializable channel entry nested in OnboardingHouse; only platform and mode are required when
 * decoding.
 */
package it.selvitro.gest.ui.wizard

import kotlinx.serialization.Serializable

@Serializable
data class OnboardingChannel(
    val platform: String,
    val mode: String,
    val icalImportUrl: String? = null,
    val listingUrl: String? = null,
)
