/*
 * Serializable per-platform channel, error and pending counts.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class OverviewChannelPlatformDTO(
    val platform: String,
    val channels: Int,
    val errors: Int,
    val pending: Int,
) {
    /**
     * Getter without backing field, so kotlinx.serialization skips it.
     */
    val id: String get() = platform
}
