/*
 * Lists the supported platforms, pairing each lowercase identifier with its display title.
 */
package it.selvitro.gest.ui.channels.direct

enum class NativeOTA(val raw: String, val title: String) {
    Airbnb("airbnb", "Airbnb"),
    Booking("booking", "Booking.com");

    companion object {
        fun fromPlatform(platform: String): NativeOTA? {
            // Matching ignores case: "Airbnb" or "AIRBNB" both find Airbnb, and unknown names
            // return null.
            val normalized = platform.lowercase()
            return entries.firstOrNull { it.raw == normalized }
        }
    }
}
