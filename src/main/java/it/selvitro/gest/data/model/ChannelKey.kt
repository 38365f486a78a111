/*
 * Channels paired with their wire strings, where an unknown or null string maps to Other.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable(with = ChannelKeySerializer::class)
enum class ChannelKey(val raw: String) {
    Airbnb("airbnb"),
    Booking("booking"),
    Direct("direct"),
    Other("other");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Airbnb" yields Other.
         */
        fun from(raw: String?): ChannelKey =
            entries.firstOrNull { it.raw == raw } ?: Other
    }
}
