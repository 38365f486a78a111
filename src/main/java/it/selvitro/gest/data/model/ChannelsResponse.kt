package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * Root container for the channels response
 */
@Serializable
data class ChannelsResponse(
    val channels: List<ChannelDTO>
)
