package it.selvitro.gest.ui.channels.direct

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NativeConnectMachineTest {
    private val start = NativeConnectMachine("p1")

    @Test
    fun airbnbGoesThroughTheWebAuthorizationAndTheListingChoice() {
        val (working, ask) = start.select(NativeOTA.Airbnb).connect()
        assertEquals(NativeConnectEffect.RequestAirbnbLink("p1"), ask)
        val web = working.airbnbLinkReady("https://a/auth", "https://app/return")
        assertEquals(NativePhase.AirbnbWeb("https://a/auth", "https://app/return"), web.phase)

        val back = AirbnbReturn.match("https://www.app/return/?success=true&channel_id=c9&token=t%26x", "https://app/return")!!
        val (completing, complete) = web.airbnbReturned(back)
        assertEquals(NativeConnectEffect.CompleteAirbnb("c9", "t&x"), complete)
        val choosing = completing.receive(NativeConnectOutcome.NeedsListing(listOf(NativeListingChoice("L1", "Casa"))), NativeOTA.Airbnb)
        val (mapping, map) = choosing.chooseListing("L1")
        assertEquals(NativeConnectEffect.MapAirbnb("c9", "t&x", "L1"), map)
        val linked = mapping.receive(NativeConnectOutcome.Connected(ImportSummary(reservations = 3)), NativeOTA.Airbnb)
        assertEquals(NativePhase.Grid, linked.phase)
        assertEquals(NativeLinkState.Linked, linked.status(NativeOTA.Airbnb))
        assertEquals("Importati 3 prenotazioni.", linked.summaries[NativeOTA.Airbnb]?.text)

        // A cancelled return fails; retry starts again from the link request.
        val cancelled = web.airbnbReturned(AirbnbReturn.match("https://app/return?success=false", "https://app/return")!!).first
        assertEquals(NativePhase.Failed(NativeOTA.Airbnb, NativeConnectMachine.CANCELLED_MESSAGE), cancelled.phase)
        assertEquals(NativeConnectEffect.RequestAirbnbLink("p1"), cancelled.retry().second)
        assertNull(AirbnbReturn.match("https://app/return-android?success=true", "https://app/return"))
    }

    @Test
    fun bookingAsksTheHotelIdThenARoomAndWaitsWhilePending() {
        val form = start.select(NativeOTA.Booking).connect().first
        assertEquals(NativePhase.BookingForm(BookingHint.None), form.phase)
        assertNull(form.withHotelId("  ").submitBooking().second)

        val (sent, connect) = form.withHotelId(" 1234 ").submitBooking()
        assertEquals(NativeConnectEffect.ConnectBooking("p1", "1234", null), connect)
        val refused = sent.receive(NativeConnectOutcome.BookingNotAuthorized("Booking non ha ancora autorizzato"), NativeOTA.Booking)
        assertEquals(NativePhase.BookingForm(BookingHint.NotAuthorized("Booking non ha ancora autorizzato")), refused.phase)
        assertEquals("1234", refused.hotelId)

        val room = NativeRoomChoice("R1", title = "Doppia")
        val rooms = sent.receive(NativeConnectOutcome.NeedsRoom(listOf(room)), NativeOTA.Booking)
        val (again, withRoom) = rooms.chooseRoom(room)
        assertEquals(NativeConnectEffect.ConnectBooking("p1", "1234", room), withRoom)
        val waiting = again.receive(NativeConnectOutcome.Pending("In attivazione"), NativeOTA.Booking)
        assertEquals(NativePhase.Waiting(NativeOTA.Booking, "In attivazione"), waiting.phase)
        assertEquals(NativeLinkState.Activating, waiting.status(NativeOTA.Booking))
        assertNull(waiting.dismiss().select(NativeOTA.Booking).connect().second)

        // A late failure after the sheet was dismissed changes nothing.
        val closed = sent.dismiss()
        assertEquals(closed, closed.receive(NativeConnectOutcome.Failed("x"), NativeOTA.Booking))
        assertTrue(NativeChannelsClient.outcome(400, """{"error":"Booking non ha ancora autorizzato SelviTro"}""") is NativeConnectOutcome.BookingNotAuthorized)
    }
}
