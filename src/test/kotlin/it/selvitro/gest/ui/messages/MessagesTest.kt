/*
 * Unit-level checks of MessagesViewModel and ConversationSession against StubServers through
 * standInApi, with idleUntil pumping work until a condition holds. They cover a failed refresh
 * that keeps the listed items, the no-organization state, the reason shown when no channel is
 * linked, and rejected sends.
 */
package it.selvitro.gest.ui.messages

import it.selvitro.gest.data.api.conversation
import it.selvitro.gest.data.api.sendMessage
import it.selvitro.gest.testing.idleUntil
import it.selvitro.gest.testing.standInApi
import it.selvitro.gest.ui.components.GestLoadState
import it.selvitro.stubs.StubServers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Inbox and conversation branches the job test doesn't take: a failed refresh, no organization, the OTA notice, blank and failed sends. */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    @Test
    fun `a failed refresh keeps the inbox, no organization has its own state`() {
        val vm = MessagesViewModel(standInApi())
        vm.start()
        idleUntil { vm.state == GestLoadState.Loaded }
        val items = vm.items.map { it.id }
        StubServers.setOffline(true)
        // The refresh goes out offline: refreshErrorMessage must be set while the items loaded
        // earlier stay unchanged.
        vm.refresh()
        idleUntil { vm.refreshErrorMessage != null }
        assertEquals(items, vm.items.map { it.id })

        // This account has no organization, so loading ends in NoOrg instead of Loaded.
        val noOrg = MessagesViewModel(standInApi("noorg@selvitro.test", "gest-noorg-1"))
        noOrg.start()
        idleUntil { noOrg.state is GestLoadState.NoOrg }
    }

    @Test
    fun `an unlinked OTA account shows its reason`() {
        val vm = MessagesViewModel(standInApi())
        // No channel of the organization links Airbnb or Booking.com any more.
        StubServers.read { s -> s.channels.forEach { it.enabled = false } }
        vm.start()
        idleUntil { vm.state == GestLoadState.Loaded }
        assertNotNull(vm.otaReason)
    }

    @Test
    fun `a blank message is not sent, a failed one is taken back`() = runBlocking {
        val api = standInApi()
        // The session gets its fetch and send calls plus two providers that return a fixed
        // timestamp and a fixed local id for a pending message.
        val session = ConversationSession({ api.conversation("c-1") }, { api.sendMessage("c-1", it) }, { "2025-06-01T11:00:00Z" }, { "local-1" })
        session.fetch()
        val before = session.messages.map { it.id }
        // Whitespace-only text is refused and returns false.
        assertFalse(session.send("   "))
        StubServers.setOffline(true)
        assertFalse(session.send("Ancora"))
        // A failed send takes its pending entry back out, leaving the ids as before, and sets
        // sendErrorMessage.
        assertEquals(before, session.messages.map { it.id })
        assertNotNull(session.sendErrorMessage)
        StubServers.setOffline(false)
        // Back online, the server holds the same number of messages as before, so neither send was
        // stored.
        assertEquals(before.size, api.conversation("c-1").messages.size)
    }
}
