package it.selvitro.gest.ui.channels

import it.selvitro.gest.data.model.ChannelDTO
import it.selvitro.gest.data.model.PropertyDTO
import it.selvitro.gest.data.model.SyncActivityRowDTO
import it.selvitro.gest.ui.components.ChannelSyncOutcome
import it.selvitro.gest.ui.components.ROME
import it.selvitro.gest.ui.components.parseISOInstant
import it.selvitro.gest.ui.components.relativeSyncLabel
import it.selvitro.gest.ui.theme.GestColor
import java.math.BigInteger
import java.net.URI
import java.text.Collator
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale

// Pure helpers for the Channels / iCal screen — no Compose or UI state.

/**
 * Group channels by property using the already-loaded property list. The
 * property section is keyed solely by propertyId; every property gets a
 * section (possibly empty). Properties are sorted by title in natural order
 * (1, 2, 3, 4, 5 … 10).
 */
fun channelGroups(
    properties: List<PropertyDTO>,
    channels: List<ChannelDTO>,
): List<ChannelGroup> {
    // Channels whose propertyId matches no listed property appear in no section.
    val byProperty = channels.groupBy { it.propertyId }
    return properties.sortedWith(compareBy(naturalOrder) { it.title }).map { p ->
        ChannelGroup(p.id, p.title, byProperty[p.id].orEmpty())
    }
}

/**
 * Derive one status pill from a channel row, using the app's semantic
 * [GestColor] palette.
 */
fun statusPill(ch: ChannelDTO, now: Instant = Instant.now()): StatusPill {
    val status = ChannelSyncOutcome.fromSyncStatus(ch.syncStatus)
    // Order matters: a disabled channel hides any error, and an error shows even when the channel
    // never synced. Ok is reached only when lastSyncAt is set.
    return when {
        !ch.enabled ->
            StatusPill("Scollegato", GestColor.statusDefault, PillKind.Disconnected)
        status == ChannelSyncOutcome.Error ->
            StatusPill("Errore di sincronizzazione", GestColor.statusCancelled, PillKind.Error)
        ch.lastSyncAt == null ->
            StatusPill("Mai sincronizzato", GestColor.statusPending, PillKind.NeverSynced)
        status == ChannelSyncOutcome.Ok ->
            StatusPill("Sincronizzato ${relativeSyncLabel(ch.lastSyncAt, now)}",
                GestColor.statusConfirmed, PillKind.Synced)
        else ->
            StatusPill("In attesa · sync ${relativeSyncLabel(ch.lastSyncAt, now)}",
                GestColor.statusPending, PillKind.Waiting)
    }
}

/**
 * What the trailing slot of a row shows, by priority:
 *  - [isPending] → spinner.
 *  - disconnected → reconnect.
 *  - needsLinkFix → fix-link.
 *  - sync error → retry.
 *  - synced OK before → OK medallion.
 *  - else → waiting medallion.
 */
fun rowTrailing(ch: ChannelDTO, isPending: Boolean): RowTrailing = when {
    // A pending request outranks every channel state.
    isPending -> RowTrailing.Spinner
    !ch.enabled -> RowTrailing.Reconnect
    ch.needsLinkFix -> RowTrailing.FixLink
    ChannelSyncOutcome.fromSyncStatus(ch.syncStatus) == ChannelSyncOutcome.Error -> RowTrailing.Retry
    // Ok with no lastSyncAt falls through to the waiting medallion.
    ChannelSyncOutcome.fromSyncStatus(ch.syncStatus) == ChannelSyncOutcome.Ok && ch.lastSyncAt != null
        -> RowTrailing.OkMedallion
    else -> RowTrailing.WaitMedallion
}

/** Confirmation copy after a sync request, with the next run time if known. */
fun nextSyncLabel(info: NextSyncInfo): String {
    // Without a parseable run time, only the minutes are shown.
    val at = parseISOInstant(info.nextRunAt)
        ?: return "Richiesta inviata: prossimo giro tra circa ${info.waitMinutes} min."
    val time = at.atZone(ROME).format(hhmm)
    return "Richiesta inviata: prossimo giro alle $time (tra circa ${info.waitMinutes} min)."
}

/**
 * Keep only the entries whose channel still exists, has not synced yet, and
 * whose next run is unknown or still in the future.
 */
fun pruneNextSync(
    info: Map<String, NextSyncInfo>,
    channels: List<ChannelDTO>,
    now: Instant = Instant.now(),
): Map<String, NextSyncInfo> = buildMap {
    info.forEach { (id, v) ->
        val ch = channels.firstOrNull { it.id == id }
        // A nextRunAt that is null or unparseable is kept. An entry is dropped once its channel
        // has synced or has disappeared.
        val keep = ch != null && ch.lastSyncAt == null && (parseISOInstant(v.nextRunAt)?.isAfter(now) ?: true)
        if (keep) put(id, v)
    }
}

// ── Connect-a-channel validation (pure) ──

/** A lenient "looks like a valid https URL" check. */
fun isLikelyHttpsUrl(text: String): Boolean {
    val s = text.trim()
    if (!s.lowercase().startsWith("https://")) return false
    if (s.length <= "https://".length) return false
    // URI parsing rejects text such as inner spaces.
    return runCatching { URI(s) }.isSuccess
}

/** The connect button is enabled only when not submitting, a property is
 *  chosen, the iCal URL looks valid, and the listing URL — if non-empty —
 *  looks valid. */
fun connectCanSubmit(
    connecting: Boolean,
    propertyId: String?,
    ical: String,
    listing: String,
): Boolean = !connecting &&
    propertyId != null &&
    isLikelyHttpsUrl(ical) &&
    (listing.trim().isEmpty() || isLikelyHttpsUrl(listing))

// ── Activity formatting (pure) ─────────────────────

/** "3 eventi · +1 prenotazioni · 1 bloccate" — the activity-row summary.
 *  Counters render only when > 0. */
fun activitySummary(e: SyncActivityRowDTO): String = listOfNotNull(
    "${e.eventsFound} ${if (e.eventsFound == 1) "evento" else "eventi"}",
    e.bookingsCreated.takeIf { it > 0 }?.let { "+$it prenotazioni" },
    e.bookingsCancelled.takeIf { it > 0 }?.let { "−$it cancellate" },
    e.datesBlocked.takeIf { it > 0 }?.let { "$it bloccate" },
    e.datesUnblocked.takeIf { it > 0 }?.let { "$it sbloccate" },
).joinToString(" · ")

/** 340 → "340 ms"; 4200 → "4.2 s" — the row's duration meta. */
fun durationLabel(ms: Int): String =
    if (ms < 1000) "$ms ms" else "%.1f s".format(Locale.ROOT, ms / 1000.0)

/** Verb for an activity outcome: sincronizzato / in attesa / errore di sync. */
fun activityVerb(o: ChannelSyncOutcome): String = when (o) {
    ChannelSyncOutcome.Ok -> "sincronizzato"
    ChannelSyncOutcome.Warn -> "in attesa"
    ChannelSyncOutcome.Error -> "errore di sync"
}

/** Should loading more activity be offered? */
fun hasMoreActivity(loaded: Int, total: Int, lastPage: Int): Boolean =
    loaded < total && lastPage > 0

// Natural, locale-aware ordering ("2 prop" before "10 prop") for property
// sections.
private val naturalCollator = Collator.getInstance(Locale.ITALIAN).apply { strength = Collator.PRIMARY }

/**
 * Splits each title into digit and non-digit runs and compares them pairwise. Example: "Casa 2" →
 * ["Casa ", "2"] and "Casa 10" → ["Casa ", "10"], so 2 < 10 puts "Casa 2" first.
 */
private val naturalOrder: Comparator<String> = Comparator { x, y ->
    val a = Regex("\\d+|\\D+").findAll(x).map { it.value }.toList()
    val b = Regex("\\d+|\\D+").findAll(y).map { it.value }.toList()
    val n = minOf(a.size, b.size)
    for (i in 0 until n) {
        val c =
            if (a[i][0].isDigit() && b[i][0].isDigit()) BigInteger(a[i]).compareTo(BigInteger(b[i]))
            else naturalCollator.compare(a[i], b[i])
        if (c != 0) return@Comparator c
    }
    // When every shared run ties, the title with fewer runs sorts first. An empty title has no
    // runs, so it comes before all others.
    a.size - b.size
}

private val hhmm = DateTimeFormatter.ofPattern("HH:mm", Locale.ITALIAN)
