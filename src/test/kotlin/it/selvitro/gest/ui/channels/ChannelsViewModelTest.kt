/*
 * View model tests for the channels page. A LoopbackApi serving hand-written JSON checks that
 * properties are grouped in natural order and that a failed native status reads as unknown.
 * standInApi with StubServers offline checks a refused connect and the rollback of a failed
 * disconnect.
 */
package it.selvitro.gest.ui.channels

import it.selvitro.gest.data.model.ChannelPlatform
import it.selvitro.gest.testing.LoopbackApi
import it.selvitro.gest.testing.idleUntil
import it.selvitro.gest.testing.standInApi
import it.selvitro.gest.ui.channels.direct.NativeLinkState
import it.selvitro.gest.ui.channels.direct.NativeOTA
import it.selvitro.gest.ui.components.GestLoadState
import it.selvitro.stubs.StubServers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The channels page's rule and failures the job test doesn't meet: natural order, the native status failing, a failed disconnect, a refused link. */
@RunWith(RobolectricTestRunner::class)
class ChannelsViewModelTest {
    /**
     * Builds a minimal channel JSON with the id and property given by the caller and every other
     * field fixed.
     */
    private fun channel(id: String, property: String) =
        """{"id":"$id","propertyId":"$property","propertyTitle":"x","platform":"airbnb","enabled":true,""" +
            """"icalImportUrl":"https://a.example/c.ics","icalExportPath":"/ical/$property","syncStatus":"synced"}"""

    @Test
    fun `groups in natural order and the native status unknown when it fails`() {
        // Titles that sort apart as text and as numbers, and no native status: a loopback server answers.
        val server = LoopbackApi()
        // As text "Casa 10" sorts before "Casa 2", while by number "Casa 2" comes first; p10 is
        // also listed first, so the expected order cannot come from the reply itself.
        server.replies["GET properties"] = 200 to """{"properties":[""" +
            """{"id":"p10","title":"Casa 10","status":"active","channelCount":1},{"id":"p2","title":"Casa 2","status":"active","channelCount":1}]}"""
        server.replies["GET channels"] = 200 to """{"channels":[${channel("c1", "p10")},${channel("c2", "p2")}]}"""
        // No reply is set for the native status, so that request fails and nativeStatusFailed is
        // set.
        server.replies["GET channels/activity"] = 200 to """{"entries":[],"total":0,"limit":50}"""
        val vm = ChannelsViewModel(server.api())
        vm.start()
        idleUntil { vm.state == GestLoadState.Loaded && vm.properties.isNotEmpty() && vm.nativeStatusFailed }
        assertEquals(listOf("Casa 2" to listOf("c2"), "Casa 10" to listOf("c1")), vm.groups.map { g -> g.propertyTitle to g.channels.map { it.id } })
        // A failed status lookup leaves the platform's entry Unknown rather than connected or
        // disconnected.
        assertTrue(vm.nativeStatus("p2")[NativeOTA.Booking] is NativeLinkState.Unknown)
        server.stop()
    }

    @Test
    fun `a failed disconnect is rolled back and a refused link shows the server's reason`() = runBlocking {
        val vm = ChannelsViewModel(standInApi())
        vm.start()
        idleUntil { vm.state == GestLoadState.Loaded && vm.channels.isNotEmpty() }
        // "pagina" is not a calendar link; connect returns false and keeps the server's message in
        // connectErrorMessage.
        assertFalse(vm.connect("p-garda", ChannelPlatform.Airbnb, "pagina", null))
        assertEquals("Il link del calendario non è valido.", vm.connectErrorMessage)

        StubServers.setOffline(true)
        // Holding the stand-ins keeps them from answering before the optimistic change is seen.
        StubServers.read {
            vm.disconnect("ch-1")
            assertFalse(vm.channels.first { it.id == "ch-1" }.enabled)
            // pendingChannelId marks the channel whose request is under way; it returns to null
            // when the request ends.
            assertEquals("ch-1", vm.pendingChannelId)
        }
        idleUntil { vm.pendingChannelId == null }
        // After the failure, the channel is enabled again and an error message is set.
        assertTrue(vm.channels.first { it.id == "ch-1" }.enabled)
        assertNotNull(vm.actionErrorMessage)
    }
}
