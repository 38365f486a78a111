package it.selvitro.gest.ui.today

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import it.selvitro.gest.data.ApiError
import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.api.booking
import it.selvitro.gest.data.api.guestChat
import it.selvitro.gest.data.api.updateCleaningTask
import it.selvitro.gest.data.model.BookingRowDTO
import it.selvitro.gest.data.model.CleaningTaskDTO
import it.selvitro.gest.data.model.TodayDTO
import it.selvitro.gest.ui.home.HomeViewModel
import it.selvitro.gest.ui.messages.ChatTarget
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun tabOf(state: MutableState<HomeTodayTab>): HomeTodayTab {
    return state.value
}

private fun busyRowOf(state: MutableState<String?>): String? {
    return state.value
}

private fun displayName(dto: TodayDTO?, row: BookingRowDTO) =
    stayGuestName(row, dto?.ops?.get(row.id), dto?.channel?.get(row.id))

private fun callRow(
    scope: CoroutineScope,
    map: SnapshotStateMap<String, String>,
    dto: TodayDTO?,
    api: GestApi,
    context: Context,
    state: MutableState<String?>,
    row: BookingRowDTO
): Job = scope.launch {
    // The busy key carries the action prefix, so a call and a chat on the same row are told apart.
    setBusyRow(state, "call-" + row.id)
    // This clears any earlier note for this row so a retry starts clean.
    map.remove(row.id)
    try {
        // The phone number from ops wins over the one from channel.
        val guestPhone = dto?.ops?.get(row.id)?.guestPhone
            ?: dto?.channel?.get(row.id)?.guestPhone
        var s = dialablePhone(guestPhone)
        // No usable number in today's data: ask the booking detail.
        if (s == null) {
            val detail = booking(api, row.id)
            s = dialablePhone(detail.guestPhone)
        }
        if (s != null) {
            dialPhone(context, s)
        } else {
            map[row.id] = noPhoneNote(row.channel)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        map[row.id] = "Non riesco a leggere la prenotazione. Riprova."
    } finally {
        setBusyRow(state, null)
    }
}

private fun chatRow(
    scope: CoroutineScope,
    map: SnapshotStateMap<String, String>,
    openChat: (ChatTarget) -> Unit,
    api: GestApi,
    state: MutableState<String?>,
    today: TodayDTO?,
    row: BookingRowDTO
): Job = scope.launch {
    setBusyRow(state, "chat-" + row.id)
    map.remove(row.id)
    try {
        val link = guestChat(api, row.id)
        val s = displayName(today, row)
        openChat(ChatTarget(link, s, row.propertyTitle))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // An ApiError's own message is shown; any other failure gets the generic text.
        val message = (e as? ApiError)?.message ?: "Non riesco ad aprire la chat. Riprova."
        map[row.id] = message
    } finally {
        setBusyRow(state, null)
    }
}

private fun advanceCleaning(
    scope: CoroutineScope,
    api: GestApi,
    model: HomeViewModel,
    state: MutableState<String?>,
    dto: CleaningTaskDTO,
    status: String
): Job = scope.launch {
    setBusyRow(state, "clean-" + dto.id)
    try {
        try {
            updateCleaningTask(api, dto.id, status)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failure is ignored; the reload below shows the current state.
        }
        // This runs whether or not the update succeeded, but not after cancellation.
        model.reloadTodayCleanings()
    } finally {
        setBusyRow(state, null)
    }
}
