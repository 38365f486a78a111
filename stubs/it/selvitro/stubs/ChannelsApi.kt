/**
 * API stand-in (not part of the app), channels area: channel list, iCal connect (a link that does
 * not look like a calendar export is saved with the "not a calendar" issue), disconnect,
 * sync (run at once: it records a sync run counting the stays and closures the store holds for
 * that channel), activity, and the direct connect (`channels/native/...`):
 * status, Airbnb authorization (a page that returns to `returnPrefix` with `channel_id` and
 * `token`), complete/map against the host's Airbnb listings and Booking.com connect against the
 * host's hotels, both from the seed's `otaAccounts`.
 */
package it.selvitro.stubs

import it.selvitro.gest.data.model.ChannelActivityResponse
import it.selvitro.gest.data.model.ChannelDTO
import it.selvitro.gest.data.model.ChannelLastLogDTO
import it.selvitro.gest.data.model.ChannelsResponse
import it.selvitro.gest.data.model.ConnectChannelBody
import it.selvitro.gest.data.model.ConnectChannelResponse
import it.selvitro.gest.data.model.RequestSyncResponse
import it.selvitro.gest.data.model.SyncActivityRowDTO
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object ChannelsApi {
    private val PLATFORMS = setOf("airbnb", "booking", "vrbo", "holidu", "other")
    /** What a calendar export link looks like; any other link (a listing page) is "not a calendar". */
    private val CALENDAR = Regex("ical|\\.ics|calendar", RegexOption.IGNORE_CASE)

    fun routes(r: Router) {
        r.get("$API/channels") { c ->
            val ids = c.s.props(c.org()).map { it.id }
            ok(ChannelsResponse.serializer(), ChannelsResponse(c.s.channels.filter { it.propertyId in ids }.map { dto(c.s, it) }))
        }
        r.post("$API/channels") { c ->
            val b = c.body(ConnectChannelBody.serializer())
            val p = c.s.property(c.org(), b.propertyId)
            if (b.platform !in PLATFORMS) throw Fail(422, "Piattaforma non valida.")
            if (!Regex("^(https?|webcal)://\\S+$").matches(b.icalImportUrl.trim())) throw Fail(422, "Il link del calendario non è valido.")
            val url = b.icalImportUrl.trim()
            val ch = Channel(
                c.s.newId("ch"), p.id, b.platform, icalImportUrl = url, externalListingUrl = b.externalListingUrl,
                icalLinkIssue = if (CALENDAR.containsMatchIn(url)) null else "not_calendar",
            )
            c.s.channels += ch
            sync(c.s, ch)
            ok(ConnectChannelResponse.serializer(), ConnectChannelResponse(true, ch.id, nowIso(), 0))
        }
        r.delete("$API/channels/{id}") { c ->
            c.s.channels.remove(channel(c))
            okFlag()
        }
        r.post("$API/channels/{id}/sync") { c ->
            sync(c.s, channel(c))
            ok(RequestSyncResponse.serializer(), RequestSyncResponse(true, nowIso(), 0, "/api/cron/ical-sync"))
        }
        r.get("$API/channels/activity") { c ->
            val ids = c.s.props(c.org()).map { it.id }
            val runs = c.s.syncRuns.filter { it.propertyId in ids }.sortedByDescending { it.createdAt }
            val limit = c.q("limit")?.toIntOrNull() ?: 50
            val page = c.q("page")?.toIntOrNull() ?: 1
            val entries = runs.drop((page - 1) * limit).take(limit).map {
                SyncActivityRowDTO(
                    it.id, it.createdAt, it.propertyId, title(c.s, it.propertyId), it.platform, it.syncType, it.status, it.outcome,
                    it.eventsFound, it.bookingsCreated, it.bookingsCancelled, it.datesBlocked, it.datesUnblocked,
                    it.errorMessage, it.durationMs,
                )
            }
            ok(ChannelActivityResponse.serializer(), ChannelActivityResponse(entries, runs.size, limit))
        }
        nativeRoutes(r)
    }

    private fun title(s: Store, propertyId: String) = s.properties.first { it.id == propertyId }.title

    private fun channel(c: Call): Channel {
        val ids = c.s.props(c.org()).map { it.id }
        return c.s.channels.firstOrNull { it.id == c.p("id") && it.propertyId in ids } ?: throw Fail(404, "Canale non trovato.")
    }

    private fun dto(s: Store, ch: Channel): ChannelDTO {
        val last = s.syncRuns.filter { it.channelId == ch.id }.maxByOrNull { it.createdAt }
        return ChannelDTO(
            ch.id, ch.propertyId, title(s, ch.propertyId), ch.platform, ch.enabled, ch.icalImportUrl,
            "/api/ical/property/${ch.propertyId}", ch.externalListingUrl, ch.syncStatus, ch.syncError, ch.lastSyncAt,
            last?.let {
                ChannelLastLogDTO(
                    it.status, it.outcome, it.createdAt, it.eventsFound, it.bookingsCreated, it.bookingsCancelled,
                    it.datesBlocked, it.datesUnblocked, it.errorMessage, it.durationMs,
                )
            },
            ch.icalLinkIssue,
        )
    }

    /** Reads the channel's calendar as the store holds it and records the run. */
    fun sync(s: Store, ch: Channel) {
        val started = System.nanoTime()
        val t = today().toString()
        val p = s.properties.first { it.id == ch.propertyId }
        val stays = s.bookings.count { it.propertyId == ch.propertyId && it.channel == ch.platform && it.active && it.dateEnd >= t }
        val closed = p.days.count { it.source == ch.platform && !it.isAvailable && it.date >= t }
        // A real iCal sync fetches the link, but this one never does. The only error is the
        // not_calendar flag set when the channel was connected, so a link that looks like a
        // calendar always syncs.
        val error = if (ch.icalLinkIssue == "not_calendar") "Il link non restituisce un calendario iCal." else null
        val now = nowIso()
        s.syncRuns += SyncRun(
            s.newId("sync"), ch.id, ch.propertyId, ch.platform, if (ch.native) "api" else "ical",
            status = if (error == null) "success" else "error", outcome = if (error == null) "ok" else "error",
            eventsFound = if (error == null) stays + closed else 0, errorMessage = error,
            durationMs = ((System.nanoTime() - started) / 1_000_000).toInt(), createdAt = now,
        )
        ch.syncStatus = if (error == null) "synced" else "error"
        ch.syncError = error
        ch.lastSyncAt = now
    }

    // ── Direct connect ───────────────────────────────────────────────

    private fun nativeRoutes(r: Router) {
        val native = "$API/channels/native"
        r.get("$native/status") { c ->
            val props = c.s.props(c.org()).map { p ->
                buildJsonObject {
                    put("propertyId", p.id)
                    for (ota in listOf("airbnb", "booking")) {
                        c.s.channels.lastOrNull { it.native && it.propertyId == p.id && it.platform == ota }
                            ?.let { ch -> putJsonObject(ota) { put("state", ch.state) } }
                    }
                }
            }
            ok(JsonObject(mapOf("properties" to JsonArray(props))))
        }
        r.post("$native/airbnb/link") { c ->
            val p = c.s.property(c.org(), c.json().str("propertyId") ?: throw Fail(422, "propertyId mancante."))
            val ch = Channel(c.s.newId("ch"), p.id, "airbnb", enabled = false, native = true, state = "pending", token = UUID.randomUUID().toString())
            c.s.channels += ch
            ok(buildJsonObject {
                put("url", "${c.base}/channels/native/airbnb/authorize?channel_id=${ch.id}")
                put("returnPrefix", "${c.base}/channels/native/airbnb/return")
            })
        }
        // The authorization page of the stand-in "Airbnb": the host consents at once.
        r.get("channels/native/airbnb/authorize") { c ->
            val ch = c.s.channels.firstOrNull { it.id == c.q("channel_id") && it.native && it.state == "pending" }
            val back = "${c.base}/channels/native/airbnb/return"
            Reply(302, ByteArray(0), location = ch?.let { "$back?success=true&channel_id=${it.id}&token=${it.token}" } ?: "$back?success=false")
        }
        r.get("channels/native/airbnb/return") { _ -> Reply(200, "<html><body>Airbnb</body></html>".toByteArray(), "text/html") }
        r.post("$native/airbnb/complete") { c ->
            val ch = authorized(c)
            val listings = c.s.otaAccounts.airbnbListings
            if (listings.size > 1) ok(buildJsonObject { put("state", "needs_choice"); put("listings", JsonArray(listings)) })
            else connected(c.s, ch)
        }
        r.post("$native/airbnb/map") { c ->
            val ch = authorized(c)
            if (c.s.otaAccounts.airbnbListings.none { it.str("id") == c.json().str("listingId") }) throw Fail(422, "Annuncio Airbnb non trovato.")
            connected(c.s, ch)
        }
        r.post("$native/booking") { c ->
            val b = c.json()
            val p = c.s.property(c.org(), b.str("propertyId") ?: throw Fail(422, "propertyId mancante."))
            val hotel = b.str("hotelId").orEmpty()
            val rooms = c.s.otaAccounts.bookingHotels[hotel]
                ?: throw Fail(422, "Booking.com non ha ancora autorizzato SelviTro per la struttura $hotel.")
            val room = b.str("roomCode")
            when {
                room == null && rooms.size > 1 -> ok(buildJsonObject {
                    put("state", "needs_choice")
                    put("rooms", buildJsonArray { rooms.forEach { add(it) } })
                })
                room != null && rooms.none { it.str("roomCode") == room } -> throw Fail(422, "Camera non trovata su Booking.com.")
                else -> {
                    val ch = Channel(c.s.newId("ch"), p.id, "booking", native = true, state = "pending")
                    c.s.channels += ch
                    connected(c.s, ch)
                }
            }
        }
    }

    private fun authorized(c: Call): Channel {
        val b = c.json()
        val ids = c.s.props(c.org()).map { it.id }
        return c.s.channels.firstOrNull {
            it.native && it.id == b.str("channelId") && it.token != null && it.token == b.str("token") && it.propertyId in ids
        } ?: throw Fail(422, "Autorizzazione Airbnb non valida: riprova il collegamento.")
    }

    private fun connected(s: Store, ch: Channel): Reply {
        ch.state = "connected"
        ch.enabled = true
        sync(s, ch)
        val t = today().toString()
        val stays = s.bookings.count { it.propertyId == ch.propertyId && it.channel == ch.platform && it.active && it.dateEnd >= t }
        val priceDays = s.properties.first { it.id == ch.propertyId }.days.count { it.source == ch.platform && it.price != null && it.date >= t }
        return ok(buildJsonObject {
            put("state", "connected")
            putJsonObject("import_summary") { put("reservations", stays); put("priceDays", priceDays) }
        })
    }
}
