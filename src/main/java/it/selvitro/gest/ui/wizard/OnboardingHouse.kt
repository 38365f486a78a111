/*
 * Serializable house record that nests its channel entries and optional imported data.
 */
package it.selvitro.gest.ui.wizard

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from decoded JSON, but title and channels must be present.
 */
@Serializable
data class OnboardingHouse(
    val title: String,
    val city: String? = null,
    val type: String? = null,
    val guests: Int? = null,
    val channels: List<OnboardingChannel>,
    val imported: OnboardingImported? = null,
)
