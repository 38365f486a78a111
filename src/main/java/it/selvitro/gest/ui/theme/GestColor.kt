package it.selvitro.gest.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import it.selvitro.gest.data.model.ChannelKey

/** Color tokens (light + dark). */
object GestColor {
    /**
     * These are positional, so the order must match the GestColors constructor. The last four
     * parameters keep their defaults here.
     */
    val light = GestColors(
        Color(0xFF0B1F3B),
        Color(0xFFC9A227),
        Color(0xFF1E5EE5),
        Color(0xFFFAF8F4),
        Color(0xFFFAF8F4),
        Color(0xFFFBFBF9),
        Color(0xFFE6E1D6),
        Color(0xFFC4C4BC),
        Color(0xFFEFEBE1),
        Color(0xFF15181C),
        Color(0xFF5C6066),
        Color(0xFF8B8F94),
        false,
    )

    /**
     * Same order as Light, plus the four values that Light leaves at their defaults.
     */
    val dark = GestColors(
        Color(0xFF142B4E),
        Color(0xFFD9B54B),
        Color(0xFF5B8DF5),
        Color(0xFF0E1218),
        Color(0xFF161C24),
        Color(0xFF1C232D),
        Color(0xFF2B333F),
        Color(0xFF3B4553),
        Color(0xFF262E39),
        Color(0xFFF0F1F2),
        Color(0xFF9BA3AD),
        Color(0xFF6B737C),
        true,
        Color(0xFFDDE4EF),
        Color(0xFF1C232D),
        Color(0xFFD9B54B),
        Color(0xFF3D5F93),
    )

    // On-color tokens
    /** Primary text on navy. */
    val textOnNavy = Color.White

    /** Secondary text on navy. */
    val textOnNavyMuted = Color.White.copy(alpha = 0.68f)

    /** Ink for text placed on the signature color. */
    val textOnSignature = Color(0xFF1A1402)

    /**
     * These are the ends of navyDepth, which runs from the top-left to the bottom-right of the
     * drawn area.
     */
    val navyDepthStart = Color(0xFF051229)
    val navyDepthEnd = Color(0xFF132445)

    // Accent operativi
    val positiveOnNavy = Color(0xFF7FD09A)
    val negativeOnNavy = Color(0xFFF09A8F)

    // Canali (sempre stessi colori in tutti i temi)
    val channelAirbnb = Color(0xFFE8705F)
    val channelBooking = Color(0xFF1D5BA6)
    val channelDirect = Color(0xFF2E8B7F)
    val channelOther = Color(0xFF7A7A7A)
    /**
     * Vrbo and Holidu have no ChannelKey, so only platform() uses them.
     */
    val channelVrbo = Color(0xFFC79A3B)
    val channelHolidu = Color(0xFF5F8D4E)

    /**
     * There is no else branch, so a new ChannelKey entry fails to compile until it is mapped here.
     */
    fun channel(key: ChannelKey): Color = when (key) {
        ChannelKey.Airbnb -> channelAirbnb
        ChannelKey.Booking -> channelBooking
        ChannelKey.Direct -> channelDirect
        ChannelKey.Other -> channelOther
    }

    /** Colour for a raw `platform` value. */
    fun platform(raw: String): Color = when (raw) {
        "airbnb" -> channelAirbnb
        "booking" -> channelBooking
        "vrbo" -> channelVrbo
        "holidu" -> channelHolidu
        else -> channelOther
    }

    /** Colour for the accounting `channel` value, which also has `direct`. */
    fun accountingChannel(raw: String): Color =
        if (raw == "direct") channelDirect else platform(raw)

    // Status
    val statusConfirmed = Color(0xFF2E8C4D)
    val statusPending = Color(0xFFCC9421)
    val statusCancelled = Color(0xFFBF3333)
    val statusCompleted = Color(0xFF5959B8)
    val statusNoShow = Color(0xFF8C4D4D)
    /**
     * Fallback for unknown status strings, the same grey as channelOther.
     */
    val statusDefault = Color(0xFF7A7A7A)

    /** Colour for a reservation status string. */
    fun status(raw: String): Color = when (raw) {
        "confirmed" -> statusConfirmed
        "pending" -> statusPending
        "cancelled" -> statusCancelled
        "completed" -> statusCompleted
        "no_show" -> statusNoShow
        else -> statusDefault
    }

    /** Colour for a listing `status` pill. Listing states share the
     *  reservation status palette: "active" and "published" read as
     *  confirmed, "draft" reads as pending. */
    fun listingStatus(raw: String): Color = when (raw) {
        "active", "published" -> statusConfirmed
        "draft" -> statusPending
        else -> statusDefault
    }

    /** Sunken well behind an image that is loading or missing. */
    val surfaceSunken = Color(0xFFEAE6DC)

    /** Faintest ink, for the placeholder glyph in that well. */
    val textQuaternary = Color(0xFFA3A7AC)

    /** Navy gradient from [navyDepthStart] to [navyDepthEnd]. */
    val navyDepth: Brush = Brush.linearGradient(listOf(navyDepthStart, navyDepthEnd))

    /** Brand gold as a constant (the light palette's signature), for marks on navy. */
    val gold = Color(0xFFC9A227)

    /** Content on dark fills; the same as [textOnNavy]. */
    val onDark = textOnNavy
}
