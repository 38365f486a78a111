/*
 * Models the native-connect flow for one property as an immutable value. Each user action or
 * backend outcome returns a new copy. Actions that need backend work also return an effect for the
 * caller to run, and the caller must pass that effect's outcome back through receive with the same
 * OTA. The phase records which step the sheet shows, and most methods called in an unexpected
 * phase return the machine unchanged with no effect. The last started effect is kept so that retry
 * can reissue it.
 */
package it.selvitro.gest.ui.channels.direct

/**
 * Pure sheet state machine for connecting an OTA natively.
 */
data class NativeConnectMachine(
    val propertyId: String,
    val statuses: Map<NativeOTA, NativeLinkState> = emptyMap(),
    val selected: NativeOTA? = null,
    val phase: NativePhase = NativePhase.Grid,
    val hotelId: String = "",
    val summaries: Map<NativeOTA, ImportSummary> = emptyMap(),
    private val airbnbSession: Pair<String, String>? = null,
    private val bookingRoom: NativeRoomChoice? = null,
    private val lastEffect: NativeConnectEffect? = null,
    private val retrySameCall: Boolean = false,
) {
    fun status(ota: NativeOTA): NativeLinkState = statuses[ota] ?: NativeLinkState.NotLinked
    /**
     * Counts over every NativeOTA entry, so an OTA missing from statuses counts as NotLinked
     * through status.
     */
    val linkedCount: Int get() = NativeOTA.entries.count { status(it).isLinked }
    val isSheetPresented: Boolean get() = phase != NativePhase.Grid

    fun updateStatus(statuses: Map<NativeOTA, NativeLinkState>): NativeConnectMachine =
        copy(statuses = statuses)

    /**
     * Selection only changes in Grid; in any other phase the call returns the machine unchanged.
     */
    fun select(ota: NativeOTA): NativeConnectMachine =
        if (phase == NativePhase.Grid) copy(selected = ota) else this

    fun withHotelId(id: String): NativeConnectMachine = copy(hotelId = id)

    /**
     * Returns no effect when a sheet is already open, nothing is selected, or the selected OTA's
     * status disallows connecting. Airbnb starts work at once by requesting a link. Booking first
     * opens its form with no hint and clears any earlier room choice, so its effect only comes
     * from submitBooking.
     */
    fun connect(): Pair<NativeConnectMachine, NativeConnectEffect?> {
        if (phase != NativePhase.Grid) return this to null
        val selected = selected
        if (selected != null && !status(selected).canConnect) return this to null
        return when (selected) {
            null -> this to null
            NativeOTA.Airbnb -> start(NativeConnectEffect.RequestAirbnbLink(propertyId), NativeOTA.Airbnb)
            NativeOTA.Booking -> copy(phase = NativePhase.BookingForm(BookingHint.None), bookingRoom = null) to null
        }
    }

    /**
     * Accepted only while Airbnb work is in flight; a link arriving in any other phase is dropped.
     */
    fun airbnbLinkReady(url: String, returnPrefix: String): NativeConnectMachine =
        if (phase == NativePhase.Working(NativeOTA.Airbnb)) {
            copy(phase = NativePhase.AirbnbWeb(url, returnPrefix))
        } else this

    /**
     * On authorization the channel id and token are kept as the session, which chooseListing needs
     * later to build MapAirbnb.
     */
    fun airbnbReturned(result: AirbnbReturn): Pair<NativeConnectMachine, NativeConnectEffect?> {
        if (phase !is NativePhase.AirbnbWeb) return this to null
        return when (result) {
            is AirbnbReturn.Authorized -> copy(airbnbSession = result.channelId to result.token)
                .start(NativeConnectEffect.CompleteAirbnb(result.channelId, result.token), NativeOTA.Airbnb)
            AirbnbReturn.Cancelled -> copy(
                phase = NativePhase.Failed(NativeOTA.Airbnb, CANCELLED_MESSAGE),
            ) to null
        }
    }

    /**
     * Needs both the listing phase and a stored session; dismiss and a Connected or NeedsPrices
     * outcome clear the session, which turns this into a no-op.
     */
    fun chooseListing(listingId: String): Pair<NativeConnectMachine, NativeConnectEffect?> {
        val session = airbnbSession
        if (phase !is NativePhase.ChooseListing || session == null) return this to null
        return start(
            NativeConnectEffect.MapAirbnb(session.first, session.second, listingId),
            NativeOTA.Airbnb,
        )
    }

    /**
     * The hotel id is stored trimmed, so "  123 " becomes "123", while an all-blank id keeps the
     * form open with no effect. Any room chosen earlier is sent along.
     */
    fun submitBooking(): Pair<NativeConnectMachine, NativeConnectEffect?> {
        if (phase !is NativePhase.BookingForm) return this to null
        val trimmed = hotelId.trim()
        if (trimmed.isEmpty()) return this to null
        return copy(hotelId = trimmed).start(
            NativeConnectEffect.ConnectBooking(propertyId, trimmed, bookingRoom),
            NativeOTA.Booking,
        )
    }

    /**
     * Resends ConnectBooking with the stored hotel id plus the chosen room, and keeps the room for
     * later submits.
     */
    fun chooseRoom(room: NativeRoomChoice): Pair<NativeConnectMachine, NativeConnectEffect?> {
        if (phase !is NativePhase.ChooseRoom) return this to null
        return copy(bookingRoom = room).start(
            NativeConnectEffect.ConnectBooking(propertyId, hotelId, room),
            NativeOTA.Booking,
        )
    }

    /**
     * When retrySameCall is set by a non-Booking Pending outcome, the identical last effect is
     * reissued. Otherwise the flow restarts from Grid through connect, which for Booking reopens
     * the form instead of resending.
     */
    fun retry(): Pair<NativeConnectMachine, NativeConnectEffect?> {
        val failed = phase as? NativePhase.Failed ?: return this to null
        val effect = lastEffect
        return if (retrySameCall && effect != null) start(effect, failed.ota)
        else copy(selected = failed.ota, phase = NativePhase.Grid).connect()
    }

    /**
     * Every started call clears retrySameCall, so only a Pending outcome of this call can enable a
     * same-call retry.
     */
    private fun start(effect: NativeConnectEffect, ota: NativeOTA) =
        copy(phase = NativePhase.Working(ota), lastEffect = effect, retrySameCall = false) to effect

    fun dismiss(): NativeConnectMachine =
        copy(phase = NativePhase.Grid, airbnbSession = null, lastEffect = null, retrySameCall = false)

    /**
     * Connected is handled before the phase check, so a late result still updates the status and
     * summary. The sheet closes only if it was working on that OTA or already showed the grid.
     * Every other outcome is ignored unless this OTA's work is in flight.
     */
    fun receive(outcome: NativeConnectOutcome, ota: NativeOTA): NativeConnectMachine {
        if (outcome is NativeConnectOutcome.Connected) {
            val linked = copy(
                statuses = statuses + (ota to NativeLinkState.Linked),
                summaries = withSummary(ota, outcome.summary),
            )
            return if (linked.phase == NativePhase.Working(ota) || linked.phase == NativePhase.Grid) {
                linked.copy(selected = null, phase = NativePhase.Grid, airbnbSession = null)
            } else linked
        }
        if (phase != NativePhase.Working(ota)) return this
        return when (outcome) {
            is NativeConnectOutcome.Connected -> this
            is NativeConnectOutcome.NeedsListing ->
                copy(phase = NativePhase.ChooseListing(outcome.listings))
            is NativeConnectOutcome.NeedsRoom ->
                copy(phase = NativePhase.ChooseRoom(outcome.rooms))
            // Closes the flow with a fixed summary line and drops session and effect, but leaves
            // the OTA's link status unchanged.
            NativeConnectOutcome.NeedsPrices -> copy(
                selected = null,
                phase = NativePhase.Grid,
                summaries = summaries + (ota to ImportSummary(PRICES_STAY_MESSAGE)),
                airbnbSession = null,
                lastEffect = null,
            )
            is NativeConnectOutcome.Pending -> if (ota == NativeOTA.Booking) {
                // For Booking, Pending marks the OTA Activating and shows Waiting; for other OTAs
                // it becomes a failure that retry resends unchanged.
                copy(
                    statuses = statuses + (ota to NativeLinkState.Activating),
                    phase = NativePhase.Waiting(ota, outcome.message),
                    summaries = withSummary(ota, outcome.summary),
                )
            } else {
                copy(
                    phase = NativePhase.Failed(ota, outcome.message),
                    summaries = withSummary(ota, outcome.summary),
                    retrySameCall = true,
                )
            }
            is NativeConnectOutcome.BookingNotAuthorized -> copy(
                phase = if (ota == NativeOTA.Booking) {
                    // Booking errors return to the form with a hint so the hotel id can be edited;
                    // other OTAs go to Failed.
                    NativePhase.BookingForm(BookingHint.NotAuthorized(outcome.message))
                } else NativePhase.Failed(ota, outcome.message),
            )
            is NativeConnectOutcome.Failed -> copy(
                phase = if (ota == NativeOTA.Booking) {
                    NativePhase.BookingForm(BookingHint.Message(outcome.message))
                } else NativePhase.Failed(ota, outcome.message),
            )
        }
    }

    /**
     * A summary is kept only if it has text or conflicts; a null or empty one removes any older
     * entry for that OTA.
     */
    private fun withSummary(ota: NativeOTA, summary: ImportSummary?): Map<NativeOTA, ImportSummary> =
        if (summary != null && (summary.text != null || summary.hasConflicts)) summaries + (ota to summary)
        else summaries - ota

    companion object {
        const val CANCELLED_MESSAGE = "Collegamento annullato. Puoi riprovare quando vuoi."
        const val PRICES_STAY_MESSAGE = "I prezzi restano quelli impostati sul canale."
    }
}
