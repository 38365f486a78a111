package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/** The reply's fields are not read; the listing is loaded again after the change. */
@Serializable
class ListingStatusResponse
