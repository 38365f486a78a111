/*
 * Turns inbox data into the Italian labels of the messages screen: fallbacks for blank names and
 * previews, singular and plural counts, channel names and Rome-local message times.
 */
package it.selvitro.gest.ui.messages

import it.selvitro.gest.data.model.InboxResponse
import it.selvitro.gest.ui.bookings.avatarInitials
import it.selvitro.gest.ui.components.ROME
import it.selvitro.gest.ui.components.parseISOInstant
import it.selvitro.gest.ui.components.platformLabel
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The notice's reason when the OTA messages are not linked; null while they are. */
fun otaUnavailableReason(ota: InboxResponse.Ota): String? = if (ota.available) null else ota.reason.orEmpty()

/** "Anna Rossi" → "AR", as the bookings avatars; nothing gives "?". */
fun String.conversationInitials(): String = avatarInitials(this)

/** The guest's name, or "Ospite" when the conversation has none. */
fun conversationGuestLabel(guestName: String?): String = guestName?.trim()?.takeIf { it.isNotEmpty() } ?: "Ospite"

/** "direct" → "Diretto", an OTA platform → its display name. */
fun inboxChannelLabel(channel: String): String = if (channel == "direct") "Diretto" else platformLabel(channel)

/**
 * A whitespace-only preview counts as empty and gets the placeholder.
 */
fun inboxPreviewText(preview: String?): String = preview?.trim()?.takeIf { it.isNotEmpty() } ?: "Nessun messaggio"

/**
 * Only exactly 1 takes the singular; 0 reads "0 messaggi non letti".
 */
fun unreadCountLabel(count: Int): String = if (count == 1) "1 messaggio non letto" else "$count messaggi non letti"

/**
 * Zero gets its own wording; 3 gives "3 conversazioni".
 */
fun conversationsCountLabel(count: Int): String = when (count) {
    0 -> "Nessuna conversazione"
    1 -> "1 conversazione"
    else -> "$count conversazioni"
}

/**
 * Formatters are immutable, so they are built once and shared.
 */
private val timeOnly = DateTimeFormatter.ofPattern("HH:mm")
private val dayAndTime = DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale.ITALIAN)

/** A message's time in Rome: "14:05" today, "3 giu, 14:05" on other days, "" when unreadable. */
fun conversationTimeLabel(iso: String): String {
    val at = parseISOInstant(iso)?.atZone(ROME) ?: return ""
    // Today is judged by Rome's calendar, so a message at 23:30 UTC already counts as the next day
    // there.
    return at.format(if (at.toLocalDate() == LocalDate.now(ROME)) timeOnly else dayAndTime)
}
