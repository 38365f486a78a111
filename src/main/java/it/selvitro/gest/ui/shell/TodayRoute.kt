package it.selvitro.gest.ui.shell

import kotlinx.serialization.Serializable

/**
 * Route della vista "Oggi", con una `date` opzionale.
 */
@Serializable
data class TodayRoute(val date: String? = null)
