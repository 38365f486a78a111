package it.selvitro.gest.ui.wizard

import kotlinx.serialization.Serializable

// Payload collected by the onboarding wizard; vatNumber is the only optional field.

@Serializable data class OnboardingBody(
    val firstName: String, val lastName: String, val phone: String,
    val role: String, val businessName: String, val vatNumber: String? = null,
    val propertiesCount: String, val houses: List<OnboardingHouse>,
)
