/*
 * Drives a cleaning board screen. It holds Compose-observable state for cleaning tasks, properties
 * and upcoming check-out bookings, and fills that state from GestApi inside viewModelScope. load
 * fetches properties, then check-outs, then tasks, one after another in a single coroutine;
 * refresh skips properties. The date window comes from the injected windows function on every
 * fetch, so tests can pin it. Status changes, task creation and scheduling from a check-out either
 * re-fetch the tasks or roll back, and every catch rethrows CancellationException so a cancelled
 * viewModelScope never shows up as an error message.
 */
package it.selvitro.gest.ui.cleaning

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.api.bookings
import it.selvitro.gest.data.api.cleaningTasks
import it.selvitro.gest.data.api.createCleaningTask
import it.selvitro.gest.data.api.properties
import it.selvitro.gest.data.api.updateCleaningTask
import it.selvitro.gest.data.model.BookingRowDTO
import it.selvitro.gest.data.model.CleaningTaskDTO
import it.selvitro.gest.data.model.CreateCleaningBody
import it.selvitro.gest.data.model.PropertyDTO
import it.selvitro.gest.ui.components.GestLoadState
import it.selvitro.gest.ui.components.errorMessage
import it.selvitro.gest.ui.components.loadStateFor
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/** Cleaning board: tasks, properties and upcoming check-outs still to be covered. */
class CleaningViewModel(
    private val api: GestApi,
    private val windows: () -> CleaningWindows = { cleaningWindows() },
) : ViewModel() {
    // Only the task fetch sets this. Failures loading properties or check-outs never change it.
    var state by mutableStateOf<GestLoadState>(GestLoadState.Loading)
        private set
    var tasks by mutableStateOf<List<CleaningTaskDTO>>(emptyList())
        private set
    var properties by mutableStateOf<List<PropertyDTO>>(emptyList())
        private set
    var checkouts by mutableStateOf<List<BookingRowDTO>>(emptyList())
        private set
    // Stays true after a later reload fails, so the previous checkouts stay on screen next to
    // checkoutsErrorMessage.
    var checkoutsLoaded by mutableStateOf(false)
        private set
    var checkoutsErrorMessage by mutableStateOf<String?>(null)
        private set
    // Ids of check-outs whose task creation is still running. Each change assigns a new set so
    // Compose sees it.
    var schedulingCheckoutIds by mutableStateOf<Set<String>>(emptySet())
        private set
    var actionErrorMessage by mutableStateOf<String?>(null)
        private set
    var createErrorMessage by mutableStateOf<String?>(null)
        private set
    var isRefreshing by mutableStateOf(false)
        private set

    // Recomputed on every read from the current checkouts and tasks.
    val uncovered: List<BookingRowDTO>
        get() = uncoveredCheckouts(checkouts, tasks)

    private var started = false

    // The guard makes start run only once. load can still be called directly, for example to
    // retry.
    fun start() {
        if (started) return
        started = true
        load()
    }

    fun load() {
        state = GestLoadState.Loading
        viewModelScope.launch {
            loadProperties()
            loadCheckouts()
            fetch(false)
        }
    }

    fun refresh() {
        viewModelScope.launch {
            isRefreshing = true
            try {
                loadCheckouts()
                fetch(true)
            } finally {
                isRefreshing = false
            }
        }
    }

    private suspend fun loadProperties() {
        try {
            properties = api.properties().properties
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // A failed property load falls back to an empty list without any message, and
            // propertyTitle then returns null for every id.
            properties = emptyList()
        }
    }

    private suspend fun loadCheckouts() {
        val w = windows()
        try {
            val collected = mutableListOf<BookingRowDTO>()
            var pageNum = 1
            // Pages are requested starting at 1 until the collected count reaches the reported
            // total, a page comes back empty, or MAX_CHECKOUT_PAGES is reached. For example, a
            // total of 230 at 50 rows per page stops after page 4 with 200 rows.
            while (true) {
                val page = api.bookings(w.from, w.checkoutTo, page = pageNum)
                collected += page.bookings
                if (collected.size >= page.total || page.bookings.isEmpty() ||
                    pageNum >= MAX_CHECKOUT_PAGES
                ) break
                pageNum += 1
            }
            // The collected rows are passed through upcomingCheckouts with the same window bounds
            // that were used for the request.
            checkouts = upcomingCheckouts(collected, w.from, w.checkoutTo)
            checkoutsErrorMessage = null
            checkoutsLoaded = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            checkoutsErrorMessage = errorMessage(e, "Impossibile verificare i check-out.")
        }
    }

    private suspend fun fetch(isRefresh: Boolean) {
        // Tasks are requested up to w.to, while check-outs use w.checkoutTo.
        val w = windows()
        try {
            tasks = api.cleaningTasks(w.from, w.to).tasks
            actionErrorMessage = null
            state = GestLoadState.Loaded
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // If a refresh fails while the board is already Loaded, the current tasks are kept and
            // only actionErrorMessage is set. Any other failure replaces state with the result of
            // loadStateFor.
            if (isRefresh && state == GestLoadState.Loaded) {
                actionErrorMessage = errorMessage(e, "Errore di caricamento.")
            } else {
                state = loadStateFor(e)
            }
        }
    }

    fun propertyTitle(id: String): String? = properties.firstOrNull { it.id == id }?.title

    fun advanceStatus(task: CleaningTaskDTO) {
        // Reads the status from the current list, not from the task passed in, so a stale argument
        // cannot advance from an outdated status. If the id is not in the list, nothing happens.
        val current = tasks.firstOrNull { it.id == task.id }?.status ?: return
        val next = nextCleaningStatus(current)
        // Optimistic flip, revert on failure.
        tasks = tasks.map { if (it.id == task.id) it.copy(status = next) else it }
        viewModelScope.launch {
            try {
                api.updateCleaningTask(task.id, next)
                actionErrorMessage = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The rollback writes current back onto the matching id only, so other tasks keep
                // any changes made in the meantime.
                tasks = tasks.map { if (it.id == task.id) it.copy(status = current) else it }
                actionErrorMessage = errorMessage(e, "Impossibile aggiornare lo stato dell'intervento.")
            }
        }
    }

    fun clearCreateError() {
        createErrorMessage = null
    }

    // createTask suspends so the caller can wait for the Boolean result. fetch(true) catches its
    // own errors, so a successful create returns true even if the re-fetch that follows fails.
    suspend fun createTask(body: CreateCleaningBody): Boolean {
        createErrorMessage = null
        return try {
            api.createCleaningTask(body)
            fetch(true)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            createErrorMessage = errorMessage(e, "Impossibile creare l'intervento.")
            false
        }
    }

    fun scheduleCleaning(checkout: BookingRowDTO) {
        // Repeated taps on the same check-out are ignored while its request is still running.
        if (checkout.id in schedulingCheckoutIds) return
        schedulingCheckoutIds = schedulingCheckoutIds + checkout.id
        viewModelScope.launch {
            try {
                // The new task uses the booking's property and its end date.
                api.createCleaningTask(
                    CreateCleaningBody(checkout.propertyId, checkout.dateEnd),
                )
                fetch(true)
                actionErrorMessage = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                actionErrorMessage = errorMessage(e, "Impossibile programmare la pulizia.")
            } finally {
                // The id is removed on success, failure and cancellation alike.
                schedulingCheckoutIds = schedulingCheckoutIds - checkout.id
            }
        }
    }

    private companion object {
        /**
         * Limits check-out loading to four page requests.
         */
        const val MAX_CHECKOUT_PAGES = 4
    }
}
