package it.selvitro.gest.ui.channels

import it.selvitro.gest.data.model.ChannelPlatform
import it.selvitro.gest.testing.LoopbackApi
import it.selvitro.gest.testing.idleUntil
import it.selvitro.gest.ui.channels.direct.NativeLinkState
import it.selvitro.gest.ui.channels.direct.NativeOTA
import it.selvitro.gest.ui.components.GestLoadState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The channels page against a loopback API: groups, fix-link state, optimistic actions, connect errors. */
@RunWith(RobolectricTestRunner::class)
class ChannelsViewModelTest {
    private val server = LoopbackApi()

    @After
    fun stop() = server.stop()

    private fun channel(id: String, property: String, extra: String = "") =
        """{"id":"$id","propertyId":"$property","propertyTitle":"x","platform":"airbnb","enabled":true,""" +
            """"icalImportUrl":"https://a.example/c.ics","icalExportPath":"/ical/$property","syncStatus":"synced","lastSyncAt":"2025-07-01T06:00:00Z"$extra}"""

    private fun loaded(): ChannelsViewModel {
        server.replies["GET properties"] = 200 to """{"properties":[""" +
            """{"id":"p10","title":"Casa 10","status":"active","channelCount":1},{"id":"p2","title":"Casa 2","status":"active","channelCount":1}]}"""
        server.replies["GET channels"] = 200 to """{"channels":[${channel("c1", "p10")},""" +
            """${channel("c2", "p2", ""","syncStatus":"error","icalLinkIssue":"not_calendar"""")}]}"""
        server.replies["GET channels/activity"] = 200 to """{"entries":[],"total":0,"limit":50}"""
        val vm = ChannelsViewModel(server.api())
        vm.start()
        idleUntil { vm.state == GestLoadState.Loaded && vm.properties.isNotEmpty() && vm.nativeStatusFailed }
        return vm
    }

    @Test
    fun `groups in natural order, the fix-link row and the native-status stub`() {
        val vm = loaded()
        assertEquals(listOf("Casa 2" to listOf("c2"), "Casa 10" to listOf("c1")), vm.groups.map { g -> g.propertyTitle to g.channels.map { it.id } })
        val broken = vm.channels.first { it.id == "c2" }
        assertEquals(RowTrailing.FixLink, rowTrailing(broken, isPending = false))
        assertEquals(PillKind.Error, statusPill(broken).kind)
        assertEquals(RowTrailing.Spinner, rowTrailing(broken, isPending = true))
        // GET channels/native/status has no reply: both platforms show "Stato non disponibile".
        assertTrue(vm.nativeStatus("p2")[NativeOTA.Booking] is NativeLinkState.Unknown)
    }

    @Test
    fun `disconnect is rolled back on failure, a sync request records the next run`() {
        val vm = loaded()
        // Holding the request log keeps the server from answering before the optimistic change is seen.
        synchronized(server.requests) {
            vm.disconnect("c1")
            assertFalse(vm.channels.first { it.id == "c1" }.enabled)
            assertEquals("c1", vm.pendingChannelId)
        }
        idleUntil { vm.pendingChannelId == null }
        assertTrue(vm.channels.first { it.id == "c1" }.enabled)
        assertTrue(vm.actionErrorMessage != null)
        assertTrue(server.requests.contains("DELETE channels/c1 {}"))

        server.replies["POST channels/c1/sync"] = 200 to """{"ok":true,"nextRunAt":"garbled","waitMinutes":5,"cronPath":"/cron"}"""
        vm.requestSync("c1")
        idleUntil { vm.pendingChannelId == null }
        assertNull(vm.actionErrorMessage)
        assertNull(vm.channels.first { it.id == "c1" }.lastSyncAt)
        assertEquals("Richiesta inviata: prossimo giro tra circa 5 min.", nextSyncLabel(vm.nextSyncInfo.getValue("c1")))
    }

    @Test
    fun `a refused iCal link shows the server's reason and an empty link cannot be sent`() = runBlocking {
        val vm = loaded()
        server.replies["POST channels"] = 422 to """{"error":"Il link non è un calendario iCal."}"""
        assertFalse(vm.connect("p2", ChannelPlatform.Airbnb, "https://a.example/page", null))
        assertEquals("Il link non è un calendario iCal.", vm.connectErrorMessage)
        assertFalse(vm.isConnecting)
        assertFalse(connectCanSubmit(false, "p2", "", ""))
        assertFalse(connectCanSubmit(false, "p2", "http://a.example/c.ics", ""))
        assertTrue(connectCanSubmit(false, "p2", "https://a.example/c.ics", ""))
    }
}
