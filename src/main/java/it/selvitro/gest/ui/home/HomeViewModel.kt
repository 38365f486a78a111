package it.selvitro.gest.ui.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.api.accounting
import it.selvitro.gest.data.api.bookings
import it.selvitro.gest.data.api.cleaningTasks
import it.selvitro.gest.data.api.conversations
import it.selvitro.gest.data.api.earnings
import it.selvitro.gest.data.api.overview
import it.selvitro.gest.data.api.properties
import it.selvitro.gest.data.api.reviews
import it.selvitro.gest.data.api.today
import it.selvitro.gest.data.model.AccountingDTO
import it.selvitro.gest.data.model.BookingRowDTO
import it.selvitro.gest.data.model.CleaningTaskDTO
import it.selvitro.gest.data.model.ConversationRowDTO
import it.selvitro.gest.data.model.MonthlyEarningsDTO
import it.selvitro.gest.data.model.PropertyDTO
import it.selvitro.gest.data.model.ReviewsDTO
import it.selvitro.gest.data.model.TodayDTO

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * HomeViewModel owns the home screen state. Each [load]/[refresh] fetches the
 * `overview` alongside the side data (properties, today detail, earnings, inbox,
 * reviews, cleaning tasks, accounting, pending bookings). Exposed as
 * Compose-observable properties so the screen recomposes reactively, and bound
 * to `viewModelScope` so in-flight loads cancel when the VM is disposed.
 */
class HomeViewModel(private val api: GestApi) : ViewModel() {

    var state: HomeLoadState by mutableStateOf(HomeLoadState.Loading)
        private set

    /** Transient pull-to-refresh failure to surface as a snackbar. Cleared on success. */
    var refreshErrorMessage: String? by mutableStateOf(null)
        private set

    var isRefreshing: Boolean by mutableStateOf(false)
        private set

    // Side fields the Home composition reads. Empty by default so render is
    // safe before the first loads land; each loads independently of [state].
    var listings: List<PropertyDTO> by mutableStateOf(emptyList())
        internal set
    var todayDetail: TodayDTO? by mutableStateOf(null)
        internal set
    /** True when the latest today fetch failed; reset once a fetch succeeds. */
    var todayDetailFailed: Boolean by mutableStateOf(false)
        internal set
    var monthlyEarnings: List<MonthlyEarningsDTO> by mutableStateOf(emptyList())
        internal set
    var conversations: List<ConversationRowDTO> by mutableStateOf(emptyList())
        internal set
    var reviewsSummary: ReviewsDTO? by mutableStateOf(null)
        internal set
    /**
     * Null until the first successful fetch, which keeps "not loaded yet" apart from an empty
     * list.
     */
    var todayCleanings: List<CleaningTaskDTO>? by mutableStateOf(null)
        private set
    var monthAccounting: AccountingDTO? by mutableStateOf(null)
        internal set
    var yearAccounting: AccountingDTO? by mutableStateOf(null)
        internal set
    var pendingBookings: List<BookingRowDTO> by mutableStateOf(emptyList())
        internal set

    private var job: Job? = null
    private var started = false

    /** Initial one-shot load; no-op after the first call. */
    fun start() {
        if (started) return
        started = true
        load()
    }

    fun load() {
        // Only a full load goes back to Loading; refresh keeps the current state so content stays
        // on screen.
        state = HomeLoadState.Loading
        launchFetch()
    }

    fun refresh() {
        isRefreshing = true
        launchFetch()
    }

    private fun launchFetch() {
        // Cancel any fetch still running so an older response cannot overwrite the results of this
        // newer load or refresh.
        job?.cancel()
        job = viewModelScope.launch {
            try {
                fetch()
            } finally {
                // Runs on success, failure or cancellation, so the refresh indicator is always
                // cleared once this job ends.
                isRefreshing = false
            }
        }
    }

    /**
     * coroutineScope returns only after every side loader and the overview finish, so isRefreshing
     * stays true until all of them settle.
     */
    private suspend fun fetch(): Unit = coroutineScope {
        launch {
            quiet {
                listings = api.properties().properties
            }
        }
        launch {
            try {
                todayDetail = api.today(todayRome().toString())
                todayDetailFailed = false
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // todayDetail keeps its previous value; only the flag reports the failure.
                todayDetailFailed = true
            }
        }
        launch {
            quiet {
                monthlyEarnings = api.earnings().byMonth
            }
        }
        launch {
            quiet {
                conversations = api.conversations().conversations
            }
        }
        launch {
            quiet {
                reviewsSummary = api.reviews()
            }
        }
        launch {
            reloadTodayCleanings()
        }
        launch {
            quiet {
                // Both ranges come from one date, so month and year agree even across midnight.
                // The year fetch runs only if the month fetch succeeds.
                val today = todayRome()
                val (monthFrom, monthTo) = accountingMonthRange(today)
                monthAccounting = api.accounting(from = monthFrom, to = monthTo)
                val (yearFrom, yearTo) = accountingYearRange(today)
                yearAccounting = api.accounting(from = yearFrom, to = yearTo)
            }
        }
        launch {
            quiet {
                pendingBookings = api.bookings(status = "pending").bookings
            }
        }
        try {
            val dto = api.overview()
            state = HomeLoadState.Loaded(dto)
            refreshErrorMessage = null
        } catch (e: CancellationException) {
            throw e // never swallow — keep structured concurrency / cancellation working
        } catch (e: Exception) {
            val (newState, message) = applyFailure(state, e)
            state = newState
            // A null message leaves any earlier error message in place.
            if (message != null) refreshErrorMessage = message
        }
    }

    suspend fun reloadTodayCleanings() {
        // The same date is used for from and to, so only today's tasks are requested.
        val today = todayRome().toString()
        quiet {
            todayCleanings = api.cleaningTasks(from = today, to = today).tasks
        }
    }

    /** Run a side loader, swallowing a non-cancellation failure. */
    private suspend fun quiet(block: suspend () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            // Rethrown so cancellation is never mistaken for a loader failure.
            throw e
        } catch (_: Exception) {
            // Non-fatal — keep the previous value.
        }
    }
}
