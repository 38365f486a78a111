package it.selvitro.gest.ui.today

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.selvitro.gest.data.ApiError
import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.api.cleaningTasks
import it.selvitro.gest.data.api.guestChat
import it.selvitro.gest.data.api.patchStayOps
import it.selvitro.gest.data.api.properties
import it.selvitro.gest.data.api.stayGuests
import it.selvitro.gest.data.api.today
import it.selvitro.gest.data.api.updateCleaningTask
import it.selvitro.gest.data.model.CleaningTaskDTO
import it.selvitro.gest.data.model.GuestChatLinkDTO
import it.selvitro.gest.data.model.PropertyDTO
import it.selvitro.gest.data.model.StayGuestsResponse
import it.selvitro.gest.data.model.TodayDTO
import it.selvitro.gest.ui.home.todayRome
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * State of the Today screen: the selected day, its cleanings, the guests per booking, the
 * guest-chat link errors and the stay-ops autosave.
 */
class TodayViewModel(
    private val api: GestApi,
    initialDate: LocalDate,
) : ViewModel() {

    var date by mutableStateOf(initialDate); private set

    var today by mutableStateOf<TodayDTO?>(null); private set
    var loadError by mutableStateOf<String?>(null); private set
    var cleanings by mutableStateOf<List<CleaningTaskDTO>?>(null); private set
    var properties by mutableStateOf<List<PropertyDTO>>(emptyList()); private set
    var cleaningBusy by mutableStateOf<String?>(null); private set // cleaning id in update
    private var started = false

    /** Shared stay-ops autosave, patched through the API. */
    val autosave = OpsAutosave(viewModelScope) { s, patch -> api.patchStayOps(s, patch).ops }

    private var loadJob: Job? = null

    /** Guests per booking id, as loaded by [loadCheckin]. */
    val checkin = mutableStateMapOf<String, StayGuestsResponse>()

    /** Per-booking chat-link error. */
    val chatError = mutableStateMapOf<String, String>()

    // Loads on the first call only.
    fun start() { if (!started) { started = true; load() } }

    fun load() {
        // A new load cancels the previous one, so a slow fetch for an earlier date cannot
        // overwrite the state of the date now shown.
        loadJob?.cancel()
        loadJob = viewModelScope.launch { fetch() }
    }

    fun shift(days: Long) { goTo(date.plusDays(days)) }
    fun goToday() { goTo(todayRome()) }
    /**
     * Clears the previous day's data so it is not shown while the new day loads.
     */
    private fun goTo(d: LocalDate) { date = d; today = null; loadError = null; load() }

    private suspend fun fetch() {
        // The date is read once, so the day, cleanings and properties requests all use the same
        // day.
        val d = date.toString()
        // Cancellation is rethrown so a cancelled load stops instead of recording an error.
        try {
            val t = api.today(d); today = t
            autosave.replaceFromServer(t.ops) // fresh day notes
            loadError = null
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            loadError = (e as? ApiError)?.message ?: "Errore di caricamento."
        }
        cleanings = try { api.cleaningTasks(d, d).tasks } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
        // Properties are fetched only until a non-empty list arrives; an empty result is asked for
        // again on every load.
        if (properties.isEmpty()) {
            // The property list is kept as it is when the fetch fails.
            try { properties = api.properties().properties } catch (e: CancellationException) { throw e } catch (e: Exception) { }
        }
    }

    /** Cycles the task's status, then re-fetches the day's cleanings. */
    fun cycle(task: CleaningTaskDTO) {
        // Only one cleaning update runs at a time; taps while one is pending are ignored.
        if (cleaningBusy != null) return
        cleaningBusy = task.id
        viewModelScope.launch {
            try {
                // A failed update is ignored; the list is re-fetched either way, so it shows the
                // server's actual status.
                runCatching { api.updateCleaningTask(task.id, cycleCleaningStatus(task.status)) }
                val d = date.toString()
                // When the re-fetch fails, cleanings becomes null rather than keeping the old
                // list.
                cleanings = runCatching { api.cleaningTasks(d, d).tasks }.getOrNull()
            } finally { cleaningBusy = null }
        }
    }

    /** Fetches a booking's guest-chat link; on failure records the error and returns null. */
    suspend fun guestChat(bookingId: String): GuestChatLinkDTO? {
        // A stale error is dropped before retrying.
        chatError.remove(bookingId)
        return try { api.guestChat(bookingId) }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { chatError[bookingId] = (e as? ApiError)?.message ?: "Chat non disponibile"; null }
    }

    /** Refreshes a stay's guests. */
    fun loadCheckin(bookingId: String) {
        viewModelScope.launch {
            // On failure the previous guests for the booking stay in the map.
            runCatching { api.stayGuests(bookingId) }.onSuccess { checkin[bookingId] = it }
        }
    }

    /** Reloads the booking's guests and the day. */
    fun documentsChanged(bookingId: String) { loadCheckin(bookingId); load() }
}
