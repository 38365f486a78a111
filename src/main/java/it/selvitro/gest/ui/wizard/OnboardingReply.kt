package it.selvitro.gest.ui.wizard

import kotlinx.serialization.Serializable

/** Parsed onboarding reply; every field is optional. */
@Serializable
data class OnboardingReply(
    val ok: Boolean? = null,
    val error: String? = null,
    val houses: List<HouseResult>? = null,
)
