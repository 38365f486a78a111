package it.selvitro.gest.ui.listings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.selvitro.gest.data.ApiError
import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.api.channels
import it.selvitro.gest.data.api.createListing
import it.selvitro.gest.data.api.linkableProperties
import it.selvitro.gest.data.api.properties
import it.selvitro.gest.data.model.CreateListingBody
import it.selvitro.gest.data.model.LinkablePropertyDTO
import it.selvitro.gest.data.model.PropertyDTO
import it.selvitro.gest.ui.components.GestLoadState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Loads the org's managed properties plus the linkable catalogue that feeds the pre-fill pickers.
 * The catalogue is additive: if that fetch fails we record [linkableLoadFailed] rather than failing
 * the whole screen.
 *
 * [isRefreshing] drives pull-to-refresh so an explicit reload reads as "refreshing" rather than as a
 * full `Loading` reset.
 */
class PropertiesViewModel(private val api: GestApi) : ViewModel() {
    var state: GestLoadState by mutableStateOf(GestLoadState.Loading)
        private set

    /** The org's own managed portfolio. */
    var managed: List<PropertyDTO> by mutableStateOf(emptyList())
        private set

    /** Linkable catalogue feeding the pre-fill pickers. */
    var linkable: List<LinkablePropertyDTO> by mutableStateOf(emptyList())
        private set

    /** True when the additive linkable fetch failed: the list still loads. */
    var linkableLoadFailed: Boolean by mutableStateOf(false)
        private set

    /** Per-property publication platforms (`propertyId → [slug]`) from the channels fetch — additive,
     * like [linkable]; empty until the fetch resolves. */
    var platforms: Map<String, List<String>> by mutableStateOf(emptyMap())
        private set

    /** A failed reload leaves the visible list intact and surfaces this instead. */
    var refreshErrorMessage: String? by mutableStateOf(null)
        private set

    var createErrorMessage: String? by mutableStateOf(null)
        private set

    var isRefreshing: Boolean by mutableStateOf(false)
        private set

    // Idempotent: calling start() again must not wipe and refetch a list that is already on screen.
    private var started = false

    /** First-visit entry point (idempotent): loads only if nothing ever loaded. */
    fun start() {
        if (started) return
        started = true
        load()
    }

    /** Reset to `Loading` and fetch (used on retry). */
    fun load() {
        state = GestLoadState.Loading
        viewModelScope.launch { fetch() }
    }

    /** Pull-to-refresh re-fetch (does not reset [state], so the current properties stay visible). */
    fun refresh() {
        viewModelScope.launch {
            isRefreshing = true
            try {
                fetch()
            } finally {
                // Runs on cancellation as well, so the refresh indicator cannot stay stuck on.
                isRefreshing = false
            }
        }
    }

    private suspend fun fetch() {
        // Catalogue + channels are additive: launched in parallel with the required call, and their
        // failure never fails the screen.
        coroutineScope {
            launch {
                try {
                    linkable = api.linkableProperties().properties
                    linkableLoadFailed = false
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the scope still stops fetch(). The catch-all
                    // below would otherwise swallow the cancellation.
                    throw e
                } catch (_: Exception) {
                    // linkable keeps its previous list here. Only the flag changes.
                    linkableLoadFailed = true
                }
            }
            launch {
                // Any failure reads as "not published anywhere" — never a user-facing error.
                try {
                    platforms = channelPlatformsByProperty(api.channels().channels)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                }
            }
            try {
                managed = api.properties().properties
                state = GestLoadState.Loaded
                // A stale refresh error is cleared only by a successful managed fetch.
                refreshErrorMessage = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val message = (e as? ApiError)?.message ?: "Errore di caricamento."
                // A reload only sets refreshErrorMessage and keeps the Loaded list. load() resets
                // state to Loading first, so a retry after a failed first load replaces the error
                // state instead.
                if (state is GestLoadState.Loaded) {
                    // Already on screen: keep the list, surface the refresh error instead.
                    refreshErrorMessage = message
                } else {
                    state = when (e) {
                        is ApiError.NoOrg -> GestLoadState.NoOrg(message)
                        is ApiError.Offline -> GestLoadState.Offline
                        else -> GestLoadState.Error(message)
                    }
                }
            }
        }
    }

    fun clearCreateError() {
        createErrorMessage = null
    }

    /**
     * Creates a listing and, on success, reloads the managed list and returns its id.
     * Returns null on failure, surfacing [createErrorMessage] — including when the server answers with
     * no id. `CancellationException` propagates.
     */
    suspend fun createListing(body: CreateListingBody): String? {
        // Cleared first so an error from an earlier attempt does not outlive this one.
        createErrorMessage = null
        return try {
            val created = api.createListing(body)
            val id = created.id
            if (id == null) {
                createErrorMessage = "Risposta del server incompleta. Riprova."
                null
            } else {
                // fetch() handles its own errors and throws only on cancellation. So the id is
                // still returned when the reload fails, and that failure shows through state or
                // refreshErrorMessage.
                fetch()
                id
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            createErrorMessage = (e as? ApiError)?.message ?: "Creazione non riuscita."
            null
        }
    }
}
