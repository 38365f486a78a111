/**
 * API stand-in (not part of the app), messages area: direct conversations (list, detail that
 * marks the guest's messages read, send), the inbox joining them with the OTA threads, and the
 * OTA threads (`channex/messages/{id}`, read and send).
 */
package it.selvitro.stubs

import it.selvitro.gest.data.model.ConversationDetailDTO
import it.selvitro.gest.data.model.ConversationRowDTO
import it.selvitro.gest.data.model.ConversationsResponse
import it.selvitro.gest.data.model.InboxItemDTO
import it.selvitro.gest.data.model.InboxResponse
import it.selvitro.gest.data.model.MessageRowDTO
import it.selvitro.gest.data.model.OtaThreadDTO
import it.selvitro.gest.data.model.SendMessageBody
import it.selvitro.gest.data.model.SendMessageResponse

object MessagesApi {
    fun routes(r: Router) {
        r.get("$API/conversations") { c ->
            val rows = conversations(c).map { v ->
                val last = v.messages.lastOrNull()
                ConversationRowDTO(
                    v.id, v.propertyId, title(c.s, v.propertyId), v.guestName, last?.createdAt, last?.body,
                    v.messages.count { !it.fromOrg && it.readAt == null },
                )
            }.sortedByDescending { it.lastMessageAt }
            ok(ConversationsResponse.serializer(), ConversationsResponse(rows))
        }
        r.get("$API/conversations/{id}") { c ->
            val v = conversation(c)
            val now = nowIso()
            v.messages.replaceAll { if (!it.fromOrg && it.readAt == null) it.copy(readAt = now) else it }
            ok(ConversationDetailDTO.serializer(), ConversationDetailDTO(v.id, v.propertyId, title(c.s, v.propertyId), v.guestName, v.createdAt, v.messages))
        }
        r.post("$API/conversations/{id}/messages") { c ->
            val v = conversation(c)
            val text = text(c)
            val m = MessageRowDTO(c.s.newId("m"), c.user().id, true, text, nowIso())
            v.messages += m
            ok(SendMessageResponse.serializer(), SendMessageResponse(true, m.id))
        }
        r.get("$API/inbox") { c ->
            val direct = conversations(c).map { v ->
                val last = v.messages.lastOrNull()
                InboxItemDTO(
                    v.id, "direct", v.bookingId?.let { id -> c.s.bookings.firstOrNull { it.id == id }?.channel } ?: "direct",
                    v.guestName, title(c.s, v.propertyId), last?.body, last?.createdAt,
                    v.messages.count { !it.fromOrg && it.readAt == null },
                )
            }
            val ota = threads(c).map { t ->
                val last = t.messages.lastOrNull()
                InboxItemDTO(t.id, "ota", t.provider, t.guestName, title(c.s, t.propertyId), last?.text, last?.sentAt, t.unread, t.closed)
            }
            val items = (direct + ota).sortedByDescending { it.lastMessageAt }
            ok(InboxResponse.serializer(), InboxResponse(items, ota(c)))
        }
        r.get("$API/channex/messages/{id}") { c ->
            val t = thread(c)
            t.unread = 0
            ok(OtaThreadDTO.serializer(), OtaThreadDTO(OtaThreadDTO.Thread(t.id, t.provider, t.title, t.closed), t.messages))
        }
        r.post("$API/channex/messages/{id}") { c ->
            val t = thread(c)
            if (t.closed) throw Fail(422, "La conversazione è chiusa.")
            val m = OtaThreadDTO.Message(c.s.newId("m"), "host", text(c), nowIso())
            t.messages += m
            ok(SendMessageResponse.serializer(), SendMessageResponse(true, m.id))
        }
    }

    /** OTA messages come with a channel of the organization linked to Airbnb or Booking.com. */
    private fun ota(c: Call): InboxResponse.Ota {
        val ids = c.s.props(c.org()).map { it.id }
        val linked = c.s.channels.any { it.propertyId in ids && it.enabled && it.platform in setOf("airbnb", "booking") }
        return if (linked) InboxResponse.Ota(true)
        else InboxResponse.Ota(false, "Collega Airbnb o Booking.com da Canali per leggere qui i messaggi dei portali.")
    }

    private fun title(s: Store, propertyId: String) = s.properties.first { it.id == propertyId }.title

    private fun text(c: Call) = c.body(SendMessageBody.serializer()).text.trim().ifEmpty { throw Fail(422, "Il messaggio è vuoto.") }

    private fun conversations(c: Call): List<Conversation> {
        val ids = c.s.props(c.org()).map { it.id }
        return c.s.conversations.filter { it.propertyId in ids }
    }

    private fun conversation(c: Call) = conversations(c).firstOrNull { it.id == c.p("id") } ?: throw Fail(404, "Conversazione non trovata.")

    private fun threads(c: Call): List<OtaThread> {
        val ids = c.s.props(c.org()).map { it.id }
        return c.s.otaThreads.filter { it.propertyId in ids }
    }

    private fun thread(c: Call) = threads(c).firstOrNull { it.id == c.p("id") } ?: throw Fail(404, "Conversazione non trovata.")
}
