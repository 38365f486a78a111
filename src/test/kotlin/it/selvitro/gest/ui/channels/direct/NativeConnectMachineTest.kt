/*
 * Drives NativeConnectMachine through value-returning transitions with no server involved. Calls
 * such as connect and submitBooking return a pair whose second part is the effect the caller
 * should run, or null when nothing is to be sent. The Airbnb test goes from select and connect
 * through a ready link and a cancelled return to a retry. The Booking test covers hotel-id
 * trimming, the not-authorized and pending outcomes, and a dismissed machine ignoring a late
 * outcome.
 */
package it.selvitro.gest.ui.channels.direct

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NativeConnectMachineTest {
    /**
     * JUnit makes a new instance for each test, so each test branches from its own "p1" machine.
     */
    private val start = NativeConnectMachine("p1")

    @Test
    fun aCancelledAirbnbReturnFailsAndRetryAsksForTheLinkAgain() {
        val web = start.select(NativeOTA.Airbnb).connect().first.airbnbLinkReady("https://a/auth", "https://app/return")
        // AirbnbReturn.match gives null for a URL that isn't the return address, hence the !!.
        // Here success=false must end in Failed with CANCELLED_MESSAGE.
        val cancelled = web.airbnbReturned(AirbnbReturn.match("https://app/return?success=false", "https://app/return")!!).first
        assertEquals(NativePhase.Failed(NativeOTA.Airbnb, NativeConnectMachine.CANCELLED_MESSAGE), cancelled.phase)
        // retry from the failed phase asks for a fresh link for the same property instead of
        // reusing the earlier auth URL.
        assertEquals(NativeConnectEffect.RequestAirbnbLink("p1"), cancelled.retry().second)
        // A path that only starts with the return address does not count as a return.
        assertNull(AirbnbReturn.match("https://app/return-android?success=true", "https://app/return"))
    }

    @Test
    fun bookingRefusesABlankHotelKeepsTheIdWhenNotAuthorizedAndWaitsWhilePending() {
        val form = start.select(NativeOTA.Booking).connect().first
        // A whitespace-only hotel id produces no effect at all.
        assertNull(form.withHotelId("  ").submitBooking().second)

        // The id is trimmed before it goes into ConnectBooking, and the third field is null.
        val (sent, connect) = form.withHotelId(" 1234 ").submitBooking()
        assertEquals(NativeConnectEffect.ConnectBooking("p1", "1234", null), connect)
        assertTrue(NativeChannelsClient.outcome(400, """{"error":"Booking non ha ancora autorizzato SelviTro"}""") is NativeConnectOutcome.BookingNotAuthorized)
        // The form keeps the hotel id after a refusal, so the user can resubmit without retyping
        // it.
        val refused = sent.receive(NativeConnectOutcome.BookingNotAuthorized("Booking non ha ancora autorizzato"), NativeOTA.Booking)
        assertEquals(NativePhase.BookingForm(BookingHint.NotAuthorized("Booking non ha ancora autorizzato")), refused.phase)
        assertEquals("1234", refused.hotelId)

        val waiting = sent.receive(NativeConnectOutcome.Pending("In attivazione"), NativeOTA.Booking)
        assertEquals(NativePhase.Waiting(NativeOTA.Booking, "In attivazione"), waiting.phase)
        // A pending outcome shows both as a Waiting phase and as an Activating status for that
        // channel.
        assertEquals(NativeLinkState.Activating, waiting.status(NativeOTA.Booking))
        // Once the channel is activating, selecting it again and connecting yields no effect.
        assertNull(waiting.dismiss().select(NativeOTA.Booking).connect().second)

        // A late failure after the sheet was dismissed changes nothing.
        val closed = sent.dismiss()
        assertEquals(closed, closed.receive(NativeConnectOutcome.Failed("x"), NativeOTA.Booking))
    }
}
