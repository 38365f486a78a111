package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * Riepilogo canali: numero di canali attivi, numero in errore ed eventuale dettaglio per piattaforma.
 */
@Serializable
data class OverviewChannelsCountDTO(
    val active: Int,
    val errors: Int,
    val platforms: List<OverviewChannelPlatformDTO>? = null
)
