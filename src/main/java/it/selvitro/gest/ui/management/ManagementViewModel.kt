package it.selvitro.gest.ui.management

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.api.managementStatement
import it.selvitro.gest.data.api.properties
import it.selvitro.gest.data.api.updateManagementConfig
import it.selvitro.gest.data.model.ManagementConfigPatchBody
import it.selvitro.gest.data.model.MonthlyStatementDTO
import it.selvitro.gest.data.model.PropertyDTO
import it.selvitro.gest.ui.components.GestLoadState
import it.selvitro.gest.ui.components.errorMessage
import it.selvitro.gest.ui.components.loadStateFor
import it.selvitro.gest.ui.home.todayRome

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Management screen model: the selected month + optional property filter, and the mutations
 * that write back through the config endpoint.
 */
class ManagementViewModel(
    private val api: GestApi,
    initial: YearMonth = todayRome().let { YearMonth(it.year, it.monthValue) },
) : ViewModel() {

    var state by mutableStateOf<GestLoadState>(GestLoadState.Loading)
        private set
    var statement by mutableStateOf<MonthlyStatementDTO?>(null)
        private set

    /** Full property list (unfiltered) — populates the scope picker. */
    var properties by mutableStateOf<List<PropertyDTO>>(emptyList())
        private set

    var month by mutableStateOf(initial)
        private set
    var selectedPropertyId by mutableStateOf<String?>(null) // null = all properties
        private set

    /**
     * A pull-to-refresh failure, shown as a transient message while [state] stays
     * [GestLoadState.Loaded]. Month-switch/scope fetches still drive [state] so a navigation
     * failure is surfaced with the retry banner.
     */
    var refreshErrorMessage by mutableStateOf<String?>(null)
        private set

    /** True while a pull-to-refresh is in flight; cleared once the fetch settles. */
    var isRefreshing by mutableStateOf(false)
        private set

    /** The selected property's display title. See [selectedPropertyTitle]. */
    val selectedTitle: String
        get() = selectedPropertyTitle(selectedPropertyId, properties, statement)

    private var hasLoadedProperties = false
    private var started = false

    /** Idempotent first load. */
    fun start() {
        // Later calls do nothing; load() or refresh() fetch again.
        if (started) return
        started = true
        load()
    }

    /**
     * Full reset to the loading skeleton (initial load and the error-to-retry path):
     * properties if the picker hasn't been populated yet, then the month/scope statement.
     */
    fun load() {
        state = GestLoadState.Loading
        viewModelScope.launch {
            if (!hasLoadedProperties) {
                properties = try {
                    api.properties().properties
                } catch (e: CancellationException) {
                    // Cancellation is rethrown rather than turned into an empty list, so
                    // hasLoadedProperties stays false.
                    throw e
                } catch (_: Exception) {
                    emptyList() // the selector just won't populate
                }
                // Set even when the property fetch failed, so later load() calls go straight to
                // the statement and the picker stays empty.
                hasLoadedProperties = true
            }
            fetch(isRefresh = false)
        }
    }

    fun refresh() {
        viewModelScope.launch {
            isRefreshing = true
            // finally clears the flag on failure and on cancellation too.
            try { fetch(isRefresh = true) } finally { isRefreshing = false }
        }
    }

    fun shiftMonth(delta: Int) {
        // Updated before launching so the new fetch captures this month and any request still
        // running for the previous one becomes stale.
        month = month.shift(delta)
        // A month switch is a navigation: show the loading skeleton, not a pull error.
        state = GestLoadState.Loading
        viewModelScope.launch { fetch(isRefresh = false) }
    }

    /** Picks the active property (null = all). Re-fetches the filtered breakdown. */
    fun selectProperty(id: String?) {
        // Re-selecting the current scope does nothing: no skeleton, no request.
        if (id == selectedPropertyId) return
        selectedPropertyId = id
        state = GestLoadState.Loading
        viewModelScope.launch { fetch(isRefresh = false) }
    }

    private suspend fun fetch(isRefresh: Boolean) {
        // Capture the request target up front: only a response matching the *current*
        // target may publish/clear state — anything else belongs to a superseded request
        // and is dropped.
        val requested = month to selectedPropertyId
        try {
            val dto = api.managementStatement(requested.first.param, requested.second)
            // Re-read after the suspension: if the month or property changed meanwhile, this
            // response is stale and is dropped, leaving the newer request to publish.
            if (requested != (month to selectedPropertyId)) return
            statement = dto
            refreshErrorMessage = null
            state = GestLoadState.Loaded
        } catch (e: CancellationException) {
            // Real cancellation is never shown as an error.
            throw e
        } catch (e: Exception) {
            // A request that outlived its scope (month/scope switched mid-flight) changes
            // nothing — it must not surface an error for a superseded request.
            if (requested != (month to selectedPropertyId)) return
            // A refresh while not Loaded (still loading or in error) falls through and sets the
            // error state, since there is no data to keep on screen.
            if (isRefresh && state == GestLoadState.Loaded) {
                // Pull-to-refresh failure: a transient message while Loaded, data untouched.
                refreshErrorMessage = errorMessage(e, "Errore di caricamento.")
                return
            }
            // Initial load or month/scope switch: show the error (retry banner).
            state = loadStateFor(e)
        }
    }

    /** One-shot error from the last save. */
    var saveErrorMessage by mutableStateOf<String?>(null)
        private set

    fun clearSaveError() {
        saveErrorMessage = null
    }

    /**
     * Persists a config patch for [propertyId] and reloads the statement. Returns true on
     * success; on failure the error is kept in [saveErrorMessage] and false is returned.
     */
    suspend fun saveConfig(propertyId: String, patch: ManagementConfigPatchBody): Boolean {
        // Cleared first so an error from an earlier save isn't shown after this one.
        saveErrorMessage = null
        return try {
            api.updateManagementConfig(propertyId, patch)
            // fetch() catches its own errors, so true means the patch was stored even if this
            // reload failed; while state is Loaded, that failure lands in refreshErrorMessage.
            fetch(isRefresh = true) // reflect the new classification / mode
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            saveErrorMessage = errorMessage(e, "Salvataggio non riuscito, riprova.")
            false
        }
    }
}
