package it.selvitro.gest.ui.cleaning

import it.selvitro.gest.data.model.CreateCleaningBody
import it.selvitro.gest.testing.LoopbackApi
import it.selvitro.gest.testing.idleUntil
import it.selvitro.gest.ui.components.GestLoadState
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The cleaning board against a loopback API: uncovered check-outs, status flip, create errors. */
@RunWith(RobolectricTestRunner::class)
class CleaningViewModelTest {
    private val server = LoopbackApi()

    @After
    fun stop() = server.stop()

    private fun booking(id: String, dateEnd: String, status: String = "confirmed") =
        """{"id":"$id","propertyId":"p1","propertyTitle":"Villa","channel":"airbnb","source":"ical",""" +
            """"dateStart":"2025-06-28","dateEnd":"$dateEnd","nights":3,"status":"$status"}"""

    private fun task(id: String, date: String) =
        """{"id":"$id","propertyId":"p1","scheduledDate":"$date","status":"da_fare"}"""

    private fun loaded(): CleaningViewModel {
        server.replies["GET properties"] = 200 to """{"properties":[{"id":"p1","title":"Villa","status":"active","channelCount":1}]}"""
        // b2 is cancelled, b3 checks out after the 14-day window, b4 already has its task.
        server.replies["GET bookings"] = 200 to """{"total":4,"page":1,"bookings":[${booking("b1", "2025-07-03")},""" +
            """${booking("b2", "2025-07-05", "cancelled")},${booking("b3", "2025-07-20")},${booking("b4", "2025-07-06")}]}"""
        server.replies["GET cleaning"] = 200 to """{"tasks":[${task("t1", "2025-07-06")}]}"""
        val vm = CleaningViewModel(server.api()) { cleaningWindows(LocalDate.of(2025, 7, 1)) }
        vm.start()
        idleUntil { vm.state == GestLoadState.Loaded }
        return vm
    }

    @Test
    fun `uncovered check-outs, scheduling one and the status flip reverted on failure`() {
        val vm = loaded()
        assertEquals(listOf("b1"), vm.uncovered.map { it.id })
        assertEquals("Villa", vm.propertyTitle("p1"))

        server.replies["POST cleaning"] = 200 to """{"ok":true}"""
        server.replies["GET cleaning"] = 200 to """{"tasks":[${task("t1", "2025-07-06")},${task("t2", "2025-07-03")}]}"""
        vm.scheduleCleaning(vm.uncovered.single())
        idleUntil { vm.schedulingCheckoutIds.isEmpty() }
        assertTrue(server.requests.any { it == """POST cleaning {"propertyId":"p1","scheduledDate":"2025-07-03"}""" })
        assertTrue(vm.uncovered.isEmpty())

        // No PATCH reply: the optimistic "in_corso" goes back to "da_fare" with an action error.
        synchronized(server.requests) {
            vm.advanceStatus(vm.tasks.first())
            assertEquals("in_corso", vm.tasks.first().status)
        }
        idleUntil { vm.actionErrorMessage != null }
        assertEquals("da_fare", vm.tasks.first().status)
        assertTrue(server.requests.contains("""PATCH cleaning/t1 {"status":"in_corso"}"""))
    }

    @Test
    fun `a refused create keeps the sheet's error, the status cycles and the cost rules hold`() = runBlocking {
        val vm = loaded()
        server.replies["POST cleaning"] = 422 to """{"error":"Data non valida"}"""
        assertFalse(vm.createTask(CreateCleaningBody("p1", "2025-07-02", cost = 40.0)))
        assertEquals("Data non valida", vm.createErrorMessage)

        assertEquals(listOf("in_corso", "fatta", "da_fare"), listOf("da_fare", "in_corso", "fatta").map(::nextCleaningStatus))
        assertEquals(12.5, parseCleaningCost(" 12,50 "))
        assertEquals(null, parseCleaningCost("-3"))
        assertTrue(cleaningCanSubmit(false, "p1", ""))
        assertFalse(cleaningCanSubmit(false, "p1", "abc"))
        assertFalse(cleaningCanSubmit(false, null, "10"))
    }
}
