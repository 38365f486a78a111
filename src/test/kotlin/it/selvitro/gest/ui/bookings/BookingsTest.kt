/*
 * Unit tests of the bookings view models against standInApi, with StubServers offline to force a
 * failed refresh and a failed cancel, plus direct checks of CreateForm's validation rules.
 */
package it.selvitro.gest.ui.bookings

import it.selvitro.gest.testing.idleUntil
import it.selvitro.gest.testing.standInApi
import it.selvitro.gest.ui.components.GestLoadState
import it.selvitro.stubs.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Bookings: what the job test doesn't meet, a failed refresh and a failed cancel against the stand-ins, and the create form's rules. */
@RunWith(RobolectricTestRunner::class)
class BookingsTest {
    @Test
    fun `a failed refresh keeps the rows`() {
        val vm = BookingsViewModel(standInApi())
        vm.start()
        idleUntil { vm.state == GestLoadState.Loaded }
        val rows = vm.bookings.map { it.id }
        StubServers.setOffline(true)
        vm.refresh()
        idleUntil { vm.refreshErrorMessage != null }
        assertEquals(rows, vm.bookings.map { it.id })
        assertEquals(GestLoadState.Loaded, vm.state)
    }

    @Test
    fun `departure on the arrival day or a bad price is refused`() {
        // Arrival and departure on the same day means zero nights, so the form cannot be
        // submitted.
        assertFalse(CreateForm("p1", "2025-06-03", "2025-06-03", "Anna", "").canSubmit(false))
        // "12x" does not parse as a price, so priceInvalid holds.
        assertTrue(CreateForm("p1", "2025-06-01", "2025-06-03", "Anna", "12x").priceInvalid)
    }

    @Test
    fun `a failed cancel puts the booking back with the error`() {
        var mutated = 0
        val vm = BookingDetailViewModel(standInApi(), "b-105") { mutated++ }
        vm.load()
        idleUntil { vm.state is BookingDetailState.Loaded }
        StubServers.setOffline(true)
        // Holding the stand-ins keeps them from answering before the optimistic state is seen.
        StubServers.read {
            // A reason of blank spaces is passed through cancelReason. Inside read, the status
            // already shows the optimistic cancellation.
            vm.cancel(cancelReason("  "))
            assertEquals("cancelled", (vm.state as BookingDetailState.Loaded).booking.status)
        }
        idleUntil { !vm.isPerformingAction }
        assertEquals("pending", (vm.state as BookingDetailState.Loaded).booking.status)
        assertNotNull(vm.actionErrorMessage)
        // The mutation callback must not fire when the action fails, so nothing that listens to it
        // is told to reload.
        assertEquals(0, mutated)
    }
}
