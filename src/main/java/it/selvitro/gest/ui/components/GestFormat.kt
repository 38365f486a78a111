/*
 * Turns raw booking, channel, listing, price and timestamp values into Italian display strings and
 * status colors for the UI. Most functions are independent mappings with no shared state. The
 * guest-name fallback combines two regexes with channelLabel, and both relative-time labels parse
 * through parseISOInstant and then format through relativeShort. Unknown status strings come back
 * as a copy of the input with its first letter capitalised, while unparseable dates fall back to
 * the raw input, a dash or a never-synced label depending on the function. Callers can pass a
 * fixed now to get repeatable relative labels.
 */
package it.selvitro.gest.ui.components

import androidx.compose.ui.graphics.Color
import it.selvitro.gest.data.model.BookingRowDTO
import it.selvitro.gest.data.model.ChannelKey
import it.selvitro.gest.ui.theme.GestColor
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// Shared formatting + small presentation helpers.

val ROME: ZoneId = ZoneId.of("Europe/Rome")

// ── OTA guest-name fallback ─────────────────────────────────
// OTA systems sync reservations even when the guest name isn't known, substituting
// placeholders like "Guest", "Not available", "Airbnb (…)", or a repeated channel
// name. None of these are meaningful names — show "Ospite {channel}" instead.

private val placeholderWords = Regex(
    """\b(guest|ospite|reserved|not available|blocked|closed|unavailable)\b""",
    RegexOption.IGNORE_CASE,
)
/**
 * Anchored at the start, so it flags only values that begin with a channel name, such as "Airbnb
 * (…)" or "Booking.com". The trailing word boundary means "Airbnbx" is not matched.
 */
private val placeholderChannel =
    Regex("""^(airbnb|booking(\.com)?|vrbo|expedia|holidu)\b""", RegexOption.IGNORE_CASE)

fun channelLabel(channel: ChannelKey): String = when (channel) {
    ChannelKey.Airbnb -> "Airbnb"
    ChannelKey.Booking -> "Booking.com"
    ChannelKey.Direct -> "Diretto"
    ChannelKey.Other -> "Altro"
}

/**
 * Trimmed, null or blank input, or input containing a placeholder word anywhere, becomes a
 * channel-tagged fallback. For example, " Not available " on Booking gives "Ospite Booking.com".
 * Because matching is whole-word, a real name containing "Guest" as a separate word is replaced
 * too.
 */
fun otaGuestName(raw: String?, channel: ChannelKey): String {
    val s = raw?.trim().orEmpty()
    val isPlaceholder = s.isEmpty() ||
        placeholderWords.containsMatchIn(s) ||
        placeholderChannel.containsMatchIn(s)
    return if (isPlaceholder) "Ospite ${channelLabel(channel)}" else s
}

/** Platform db string → display. */
fun platformLabel(platform: String): String = when (platform) {
    "booking" -> "Booking.com"
    "airbnb" -> "Airbnb"
    "vrbo" -> "Vrbo"
    "holidu" -> "Holidu"
    "other" -> "Altro"
    else -> platform.replaceFirstChar { it.uppercase() }
}

/**
 * Maps the three sync outcomes onto the booking status colors, so Ok, Warn and Error share the
 * confirmed, pending and cancelled colors.
 */
fun channelSyncOutcomeColor(outcome: ChannelSyncOutcome): Color = when (outcome) {
    ChannelSyncOutcome.Ok -> GestColor.statusConfirmed
    ChannelSyncOutcome.Warn -> GestColor.statusPending
    ChannelSyncOutcome.Error -> GestColor.statusCancelled
}

fun channelSyncOutcomeLabel(outcome: ChannelSyncOutcome): String = when (outcome) {
    ChannelSyncOutcome.Ok -> "Sincronizzato"
    ChannelSyncOutcome.Warn -> "In attesa"
    ChannelSyncOutcome.Error -> "Errore"
}

/** Map a sync log status to 3-way outcome for display. */
fun syncLogOutcome(status: String): ChannelSyncOutcome = when (status) {
    "success" -> ChannelSyncOutcome.Ok
    "error" -> ChannelSyncOutcome.Error
    else -> ChannelSyncOutcome.Warn
}

/**
 * Unlike otaGuestName, this applies no placeholder detection; only a null or blank name falls back
 * to the generic "Ospite".
 */
fun guestLabel(booking: BookingRowDTO): String {
    return booking.guestName?.trim()?.takeIf { it.isNotEmpty() } ?: "Ospite"
}

/** DB status → display string for the Properties status field. */
fun propertyStatusLabel(status: String): String = when (status) {
    "" -> "—"
    else -> status.replaceFirstChar { it.uppercase() }
}

/**
 * Several database values collapse onto one badge: "active" and "published" both show as
 * published, and "paused" and "inactive" both show as paused.
 */
fun listingStatusBadgeLabel(status: String): String = when (status) {
    "" -> "—"
    "active", "published" -> "Pubblicato"
    "draft" -> "Bozza"
    "paused", "inactive" -> "In pausa"
    else -> status.replaceFirstChar { it.uppercase() }
}

fun statusLabel(status: String): String = when (status) {
    "confirmed" -> "Confermata"
    "pending" -> "In attesa"
    "cancelled" -> "Annullata"
    "completed" -> "Conclusa"
    "no_show" -> "Mancata presentazione"
    "" -> "—"
    else -> status.replaceFirstChar { it.uppercase() }
}

/** "1.234 €" — whole if integral, else 2dp. */
fun formatPrice(value: Double): String {
    // An integral value picks the pattern without decimals. With Italian symbols, 1234.0 gives
    // "1.234 €" and 1234.5 gives "1.234,50 €". The non-breaking space keeps the euro sign on the
    // same line as the number.
    val pattern = if (value % 1.0 == 0.0) "#,##0" else "#,##0.00"
    val fmt = DecimalFormat(pattern, DecimalFormatSymbols(Locale.ITALY))
    return "${fmt.format(value)}\u00a0€"
}

/** "€ 540,00" — symbol-first, always 2dp. */
fun formatPriceSymbolFirst(value: Double): String {
    // Always two decimals, so 540.0 gives "€ 540,00".
    var fmt = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.ITALY))
    return "€ ${fmt.format(value)}"
}

fun nightsLabel(nights: Int): String = "$nights ${if (nights == 1) "notte" else "notti"}"

// ── Relative time ───────────────────────────────────────────

fun parseISOInstant(iso: String): Instant? {
    return try {
        // OffsetDateTime.parse needs an explicit offset, so a string like "2026-06-05T10:00:00"
        // without one fails and yields null.
        OffsetDateTime.parse(iso).toInstant()
    } catch (e: Throwable) {
        null
    }
}

/** Short relative label: "5 min fa" / "3 h fa" / "4 g fa" / "—" if unparseable. */
fun relativeTimeLabel(iso: String, now: Instant = Instant.now()): String {
    val date = parseISOInstant(iso) ?: return "—"
    return relativeShort(date, now)
}

/** Sync stamp: "Mai sincronizzato" or "3 h fa" / "4 g fa". */
fun relativeSyncLabel(iso: String?, now: Instant = Instant.now()): String {
    // A null stamp and an unparseable stamp produce the same never-synced text.
    if (iso == null) return "Mai sincronizzato"
    val date = parseISOInstant(iso)
    return if (date != null) relativeShort(date, now) else "Mai sincronizzato"
}

private fun relativeShort(date: Instant, now: Instant): String {
    // Duration.between(now, date) is negative when the date lies in the past. A date three hours
    // ago gives -10800 seconds, so isPast is true and the label reads "3 h fa", while the same gap
    // in the future reads "tra 3 h".
    val totalSecs = Duration.between(now, date).seconds
    val isPast = totalSecs < 0
    val absSecs = Math.abs(totalSecs)
    // Thresholds are tested largest first, with fixed 365-day years and 30-day months, and integer
    // division truncates. So 40 days gives "1 mese", 13 days gives "1 sett." and 3599 seconds
    // gives "59 min".
    val (value, unit) = when {
        absSecs >= 60 * 60 * 24 * 365 -> {
            val v = absSecs / (60 * 60 * 24 * 365)
            v to if (v == 1L) "anno" else "anni"
        }
        absSecs >= 60 * 60 * 24 * 30 -> {
            val v = absSecs / (60 * 60 * 24 * 30)
            v to if (v == 1L) "mese" else "mesi"
        }
        absSecs >= 60 * 60 * 24 * 7 -> {
            val v = absSecs / (60 * 60 * 24 * 7)
            v to "sett."
        }
        absSecs >= 60 * 60 * 24 -> {
            val v = absSecs / (60 * 60 * 24)
            v to "g"
        }
        absSecs >= 60 * 60 -> {
            val v = absSecs / (60 * 60)
            v to "h"
        }
        absSecs >= 60 -> {
            val v = absSecs / 60
            v to "min"
        }
        else -> {
            val v = absSecs
            v to "sec."
        }
    }
    // A zero difference counts as not past, so it renders "tra 0 sec.".
    return if (isPast) "$value $unit fa" else "tra $value $unit"
}

// ── iCal export URL ─────────────────────────────────────────

/** Public iCal export endpoint for a property. */
fun icalExportUrl(propertyId: String): String =
    "https://rentals.example/api/ical/property/$propertyId"

// ── Date formatting ─────────────────────────────────────────

private val shortDate: DateTimeFormatter =
    DateTimeFormatter.ofPattern("d MMM", Locale.ITALIAN)

/** "2026-06-05" → "5 giu". */
fun formatShortDate(iso: String): String {
    return try {
        // Input that is not a plain yyyy-MM-dd date is returned unchanged.
        LocalDate.parse(iso).format(shortDate)
    } catch (e: Throwable) {
        iso
    }
}

fun dateRangeLabel(from: String, to: String): String =
    "${formatShortDate(from)} → ${formatShortDate(to)}"

/** "2026-06-05..2026-06-09" → "5–9 giu"; crosses months → "31 mag–4 giu". */
fun compactDateRangeLabel(from: String, to: String): String {
    // Comparing the first seven characters checks the "yyyy-MM" prefix. In the same month, only
    // the start day is shown, and toIntOrNull strips its leading zero: "2026-06-05" to
    // "2026-06-09" gives "5–9 giu".
    val fromMonth = from.take(7)
    return if (fromMonth == to.take(7)) {
        val dayFrom = from.takeLast(2).toIntOrNull()?.toString() ?: from.takeLast(2)
        "$dayFrom–${formatShortDate(to)}"
    } else {
        "${formatShortDate(from)}–${formatShortDate(to)}"
    }
}

/**
 * These helpers use the singular only for exactly 1, so 0 and negative counts take the plural.
 */
fun arrivalsWord(count: Int): String = if (count == 1) "arrivo" else "arrivi"
fun departuresWord(count: Int): String = if (count == 1) "partenza" else "partenze"
fun freeDaysWord(count: Int): String = if (count == 1) "libero" else "liberi"
fun bookingsWord(count: Int): String = if (count == 1) "prenotazione" else "prenotazioni"
fun managedPropertiesWord(count: Int): String = if (count == 1) "struttura" else "strutture"
fun channelCountLabel(count: Int): String = "$count ${if (count == 1) "canale" else "canali"}"
/**
 * Returns only the words, without the count, unlike channelCountLabel.
 */
fun activeChannelsWord(count: Int): String =
    "${if (count == 1) "canale attivo" else "canali attivi"}"
fun structuresWord(count: Int): String = if (count == 1) "struttura" else "strutture"
