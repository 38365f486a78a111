package it.selvitro.gest.ui.messages

import it.selvitro.gest.data.api.conversation
import it.selvitro.gest.data.api.sendMessage
import it.selvitro.gest.testing.LoopbackApi
import it.selvitro.gest.testing.idleUntil
import it.selvitro.gest.ui.components.GestLoadState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Inbox states and the OTA notice; a conversation's send, blank and failed sends. */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    private val server = LoopbackApi()

    @After
    fun stop() = server.stop()

    @Test
    fun `inbox with the OTA notice, a failed refresh keeps it, no organization has its own state`() {
        server.replies["GET inbox"] = 200 to """{"items":[{"id":"c1","kind":"direct","channel":"direct","unread":2}],""" +
            """"ota":{"available":false,"reason":"Token scaduto"}}"""
        val vm = MessagesViewModel(server.api())
        vm.start()
        idleUntil { vm.state == GestLoadState.Loaded }
        assertEquals("Token scaduto", vm.otaReason)
        assertEquals("2 messaggi non letti", unreadCountLabel(vm.items[0].unread))

        server.replies["GET inbox"] = 500 to ""
        vm.refresh()
        idleUntil { vm.refreshErrorMessage != null }
        assertEquals(listOf("c1"), vm.items.map { it.id })

        server.replies["GET inbox"] = 403 to """{"error":"no_org"}"""
        val noOrg = MessagesViewModel(server.api())
        noOrg.start()
        idleUntil { noOrg.state is GestLoadState.NoOrg }
    }

    @Test
    fun `a sent message takes the server id, a blank one is not sent, a failed one is taken back`() = runBlocking {
        val api = server.api()
        val message = """{"id":"m1","senderId":"g","fromOrg":false,"body":"Salve","createdAt":"2025-06-01T10:00:00Z"}"""
        server.replies["GET conversations/c1"] = 200 to
            """{"id":"c1","propertyId":"p1","propertyTitle":"Casa Blu","createdAt":"2025-06-01T09:00:00Z","messages":[$message]}"""
        val session = ConversationSession({ api.conversation("c1") }, { api.sendMessage("c1", it) }, { "2025-06-01T11:00:00Z" }, { "local-1" })
        session.fetch()
        assertFalse(session.send("   "))
        assertEquals(1, server.requests.size)

        server.replies["POST conversations/c1/messages"] = 200 to """{"ok":true,"messageId":"m2"}"""
        server.replies["GET conversations/c1"] = 200 to
            """{"id":"c1","propertyId":"p1","propertyTitle":"Casa Blu","createdAt":"2025-06-01T09:00:00Z","messages":[$message,""" +
            """{"id":"m2","senderId":"h","fromOrg":true,"body":"Ciao","createdAt":"2025-06-01T11:00:00Z"}]}"""
        assertTrue(session.send(" Ciao "))
        assertEquals("""POST conversations/c1/messages {"text":"Ciao"}""", server.requests[1])
        assertEquals(listOf("m1", "m2"), session.messages.map { it.id })
        assertTrue(session.pending.isEmpty())

        server.replies["POST conversations/c1/messages"] = 500 to ""
        assertFalse(session.send("Ancora"))
        assertEquals(listOf("m1", "m2"), session.messages.map { it.id })
        assertNotNull(session.sendErrorMessage)
    }
}
