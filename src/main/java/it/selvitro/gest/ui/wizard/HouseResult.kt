/*
 * Serializable outcome for one house: a title, an optional error and property id, a count of
 * imported photos, and a status for each platform channel.
 */
package it.selvitro.gest.ui.wizard

import kotlinx.serialization.Serializable

@Serializable
data class HouseResult(
    val title: String,
    val error: String? = null,
    val propertyId: String? = null,
    val channels: List<Channel> = emptyList(),
    val photosImported: Int = 0,
) {
    /**
     * Status of one platform; connected defaults to false, and error and channex stay null unless
     * set.
     */
    @Serializable
    data class Channel(
        val platform: String,
        val connected: Boolean = false,
        val error: String? = null,
        val channex: Boolean? = null,
    )
}
