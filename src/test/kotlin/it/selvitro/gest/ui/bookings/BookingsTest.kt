package it.selvitro.gest.ui.bookings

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

/** Bookings list paging and refresh, the create form's rules and body, the detail's actions. */
@RunWith(RobolectricTestRunner::class)
class BookingsTest {
    private val server = LoopbackApi()

    @After
    fun stop() = server.stop()

    private fun row(id: String) =
        """{"id":"$id","propertyId":"p1","propertyTitle":"Casa Blu","channel":"airbnb","source":"ical",""" +
            """"guestName":"Anna Rossi","dateStart":"2025-06-01","dateEnd":"2025-06-03","nights":2,"status":"confirmed"}"""

    private fun detail(status: String) =
        """{"id":"b1","propertyId":"p1","propertyTitle":"Casa Blu","channel":"booking","source":"ical",""" +
            """"dateStart":"2025-06-01","dateEnd":"2025-06-03","nights":2,"status":"$status","guestPhone":"+39 333 1234","guestEmail":"a@b.it"}"""

    @Test
    fun `the next page loads on scroll and a failed refresh keeps the rows`() {
        server.replies["GET properties"] = 200 to """{"properties":[]}"""
        server.replies["GET bookings"] = 200 to """{"bookings":[${row("a")},${row("b")}],"total":3,"page":1}"""
        val vm = BookingsViewModel(server.api())
        vm.start()
        idleUntil { vm.state == GestLoadState.Loaded }
        assertTrue(vm.hasMore)

        server.replies["GET bookings"] = 200 to """{"bookings":[${row("c")}],"total":3,"page":2}"""
        vm.loadMoreIfNeeded(1)
        idleUntil { vm.bookings.size == 3 && !vm.isLoadingMore }
        assertFalse(vm.hasMore)

        server.replies["GET bookings"] = 500 to ""
        vm.refresh()
        idleUntil { vm.refreshErrorMessage != null }
        assertEquals(listOf("a", "b", "c"), vm.bookings.map { it.id })
        assertEquals(GestLoadState.Loaded, vm.state)
    }

    @Test
    fun `a blank guest name or a bad price is refused, the body carries dates and price`() {
        assertFalse(CreateForm("p1", "2025-06-01", "2025-06-03", "  ", "").canSubmit(false))
        assertFalse(CreateForm("p1", "2025-06-03", "2025-06-03", "Anna", "").canSubmit(false))
        assertTrue(CreateForm("p1", "2025-06-01", "2025-06-03", "Anna", "12x").priceInvalid)
        val form = CreateForm("p1", "2025-06-01", "2025-06-03", " Anna ", "120,5")
        assertTrue(form.canSubmit(false))

        server.replies["POST bookings"] = 422 to """{"error":"Date occupate"}"""
        val vm = BookingsViewModel(server.api())
        assertFalse(runBlocking { vm.createBooking(form.body(" ", "a@b.it")) })
        assertEquals("Date occupate", vm.createErrorMessage)
        assertEquals(
            """POST bookings {"propertyId":"p1","dateStart":"2025-06-01","dateEnd":"2025-06-03",""" +
                """"guestName":"Anna","guestEmail":"a@b.it","priceTotal":120.5}""",
            server.requests.last(),
        )
    }

    @Test
    fun `confirm reloads and notifies, a failed cancel puts the booking back with the error`() {
        server.replies["GET bookings/b1"] = 200 to detail("pending")
        var mutated = 0
        val vm = BookingDetailViewModel(server.api(), "b1") { mutated++ }
        vm.load()
        idleUntil { vm.state is BookingDetailState.Loaded }
        val b = (vm.state as BookingDetailState.Loaded).booking
        assertEquals(listOf("tel:+393331234", "https://wa.me/393331234", "mailto:a@b.it"), detailActions(b).take(3).map { it.target })

        server.replies["POST bookings/b1/confirm"] = 200 to """{"ok":true}"""
        server.replies["GET bookings/b1"] = 200 to detail("confirmed")
        vm.confirm()
        idleUntil { !vm.isPerformingAction }
        assertEquals(1, mutated)

        server.replies["POST bookings/b1/cancel"] = 500 to ""
        synchronized(server.requests) {
            vm.cancel(cancelReason("  "))
            assertEquals("cancelled", (vm.state as BookingDetailState.Loaded).booking.status)
        }
        idleUntil { !vm.isPerformingAction }
        assertEquals("confirmed", (vm.state as BookingDetailState.Loaded).booking.status)
        assertNotNull(vm.actionErrorMessage)
        assertEquals(1, mutated)
    }
}
