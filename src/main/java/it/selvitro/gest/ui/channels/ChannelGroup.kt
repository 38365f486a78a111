package it.selvitro.gest.ui.channels

import it.selvitro.gest.data.model.ChannelDTO

/** One property section in the grouped list. */
data class ChannelGroup(
    val propertyId: String,
    val propertyTitle: String,
    val channels: List<ChannelDTO>,
)
