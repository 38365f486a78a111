/*
 * Holds the inbox screen's Compose state and fills it from one suspend fetch shared by three entry
 * points. load() resets to Loading before fetching, while refresh() leaves state alone so current
 * content stays visible. On failure, fetch() checks whether state is Loaded at that moment to
 * decide how to report the error.
 */
package it.selvitro.gest.ui.messages

import it.selvitro.gest.ui.components.GestLoadState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.selvitro.gest.data.ApiError
import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.api.inbox
import it.selvitro.gest.data.model.InboxItemDTO
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Loads the inbox and republishes items/ota/state. A failed fetch while
 * data is already loaded keeps that data and only sets [refreshErrorMessage].
 */
class MessagesViewModel(
    private val api: GestApi,
) : ViewModel() {

    var state: GestLoadState by mutableStateOf(GestLoadState.Loading)
        private set
    var items: List<InboxItemDTO> by mutableStateOf(emptyList())
        private set
    var otaReason: String? by mutableStateOf(null)
        private set
    var refreshErrorMessage: String? by mutableStateOf(null)
        private set
    var isRefreshing: Boolean by mutableStateOf(false)
        private set

    private var started = false

    /** First load; runs only once per view model. */
    fun start() {
        // Later calls return without fetching; only load() and refresh() fetch again.
        if (started) return
        started = true
        load()
    }

    fun load() {
        // Once state is Loading, a failure here replaces the screen with an error state, even if
        // items were loaded before.
        state = GestLoadState.Loading
        viewModelScope.launch { fetch() }
    }

    /** Refresh that keeps existing data visible (sets [refreshErrorMessage]
     *  on failure). */
    fun refresh() {
        viewModelScope.launch {
            isRefreshing = true
            try {
                fetch()
            } finally {
                // Cancellation is rethrown by fetch(), so this reset still runs and the refreshing
                // flag never stays set.
                isRefreshing = false
            }
        }
    }

    private suspend fun fetch() {
        try {
            val resp = api.inbox()
            items = resp.items
            otaReason = otaUnavailableReason(resp.ota)
            state = GestLoadState.Loaded
            // Clears any message left by an earlier failed refresh.
            refreshErrorMessage = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val apiError = e as? ApiError
            // Any other exception, or an ApiError whose message is null, shows this fixed text
            // instead.
            val msg = apiError?.message ?: "Errore di caricamento."
            // For example, an Offline error after a successful load only sets the message, but
            // during a first load it sets Offline.
            val keepsExistingData = state is GestLoadState.Loaded
            if (keepsExistingData) {
                refreshErrorMessage = msg
                return
            }
            state = when (apiError) {
                is ApiError.NoOrg -> GestLoadState.NoOrg(msg)
                is ApiError.Offline -> GestLoadState.Offline
                else -> GestLoadState.Error(msg)
            }
        }
    }
}
