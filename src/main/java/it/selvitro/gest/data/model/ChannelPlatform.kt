/*
 * Enumerates booking platforms, each paired with a lowercase raw string value.
 */
package it.selvitro.gest.data.model

enum class ChannelPlatform(val raw: String) {
    Airbnb("airbnb"),
    Booking("booking"),
    Vrbo("vrbo"),
    Holidu("holidu"),
    Other("other"),
    ;
}
