/*
 * Tests CleaningViewModel without any UI. Each test starts the model, polls with idleUntil until
 * the state is Loaded, then checks its lists and messages. One test gives a LoopbackApi canned
 * JSON for each request to pin down which check-outs count as uncovered. Another uses standInApi
 * to see a refused create, then an optimistic status flip rolled back when the servers are
 * offline. The last test checks the plain helpers for the status cycle, cost parsing and submit
 * gating.
 */
package it.selvitro.gest.ui.cleaning

import it.selvitro.gest.data.model.CreateCleaningBody
import it.selvitro.gest.testing.LoopbackApi
import it.selvitro.gest.testing.idleUntil
import it.selvitro.gest.testing.standInApi
import it.selvitro.gest.ui.components.GestLoadState
import it.selvitro.stubs.StubServers
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The cleaning board's rules and failures the job test doesn't meet: which check-outs count as uncovered, a failed status flip, a refused create. */
@RunWith(RobolectricTestRunner::class)
class CleaningViewModelTest {
    /**
     * Builds one booking JSON for property p1. Only the id, end date and status vary, while the
     * start date and nights stay fixed.
     */
    private fun booking(id: String, dateEnd: String, status: String = "confirmed") =
        """{"id":"$id","propertyId":"p1","propertyTitle":"Villa","channel":"airbnb","source":"ical",""" +
            """"dateStart":"2025-06-28","dateEnd":"$dateEnd","nights":3,"status":"$status"}"""

    @Test
    fun `a cancelled booking, one past the window and one with its task are not uncovered`() {
        // The stand-ins' seed has no cancelled check-out inside the window: a loopback server answers.
        val server = LoopbackApi()
        server.replies["GET properties"] = 200 to """{"properties":[{"id":"p1","title":"Villa","status":"active","channelCount":1}]}"""
        // Counted from the window's reference day, b1 ends two days later, b2 is cancelled and b3
        // ends nineteen days later. b4 ends five days later, the same day as task t1 for p1.
        server.replies["GET bookings"] = 200 to """{"total":4,"page":1,"bookings":[${booking("b1", "2025-07-03")},""" +
            """${booking("b2", "2025-07-05", "cancelled")},${booking("b3", "2025-07-20")},${booking("b4", "2025-07-06")}]}"""
        server.replies["GET cleaning"] = 200 to """{"tasks":[{"id":"t1","propertyId":"p1","scheduledDate":"2025-07-06","status":"da_fare"}]}"""
        // The lambda fixes the day the windows are built from, so the result doesn't depend on the
        // clock.
        val vm = CleaningViewModel(server.api()) { cleaningWindows(LocalDate.of(2025, 7, 1)) }
        vm.start()
        idleUntil { vm.state == GestLoadState.Loaded }
        // Only b1 survives. The cancelled, beyond-window and already-covered check-outs are all
        // dropped.
        assertEquals(listOf("b1"), vm.uncovered.map { it.id })
        server.stop()
    }

    @Test
    fun `a failed status flip is reverted and a refused create keeps the sheet's error`() = runBlocking {
        val vm = CleaningViewModel(standInApi())
        vm.start()
        idleUntil { vm.state == GestLoadState.Loaded }
        // A non-date string is refused: createTask returns false and the message stays on the view
        // model for the sheet.
        assertFalse(vm.createTask(CreateCleaningBody("p-navigli", "domani")))
        assertEquals("Data non valida.", vm.createErrorMessage)

        val task = vm.tasks.first { it.id == "cl-2" }
        // Offline makes the status update that follows fail.
        StubServers.setOffline(true)
        // Holding the stand-ins keeps them from answering before the optimistic "in_corso" is seen.
        StubServers.read {
            vm.advanceStatus(task)
            assertEquals("in_corso", vm.tasks.first { it.id == "cl-2" }.status)
        }
        idleUntil { vm.actionErrorMessage != null }
        // After the failure message is set, the task has its previous status again.
        assertEquals("da_fare", vm.tasks.first { it.id == "cl-2" }.status)
    }

    @Test
    fun `the status cycle closes, a cost takes a comma and no sign, a property is needed`() {
        // in_corso goes to fatta, and fatta wraps back to da_fare, closing the cycle.
        assertEquals(listOf("fatta", "da_fare"), listOf("in_corso", "fatta").map(::nextCleaningStatus))
        // Spaces are trimmed and a comma counts as the decimal separator, so " 12,50 " gives 12.5.
        // A leading minus yields null.
        assertEquals(12.5, parseCleaningCost(" 12,50 "))
        assertEquals(null, parseCleaningCost("-3"))
        // An empty cost still allows submit, but a null property blocks it. The first argument is
        // false in both calls.
        assertTrue(cleaningCanSubmit(false, "p1", ""))
        assertFalse(cleaningCanSubmit(false, null, "10"))
    }
}
