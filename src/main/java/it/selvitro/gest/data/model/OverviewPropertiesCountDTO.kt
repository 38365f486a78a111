package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/** The overview's listing counters; the app reads none of them. */
@Serializable
class OverviewPropertiesCountDTO
