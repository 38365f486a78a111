package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/** `action` is "publish" or "pause". */
@Serializable
data class ListingStatusBody(val action: String)
