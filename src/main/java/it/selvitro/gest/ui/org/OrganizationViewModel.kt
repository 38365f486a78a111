package it.selvitro.gest.ui.org

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.api.linkProperty
import it.selvitro.gest.data.api.linkableProperties
import it.selvitro.gest.data.api.properties
import it.selvitro.gest.data.model.LinkablePropertyDTO
import it.selvitro.gest.data.model.PropertyDTO
import it.selvitro.gest.ui.components.GestLoadState
import it.selvitro.gest.ui.components.errorMessage
import it.selvitro.gest.ui.components.loadStateFor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Drives the Organization screen.
 *
 * Loads two things:
 *  - the properties the operator already manages, from `properties` — the main
 *    fetch that decides the screen's load state;
 *  - the properties available for linking, from `linkableProperties` — fetched
 *    on a best-effort basis, so a failure there does not fail the screen.
 *
 * Linking a property calls `linkProperty` with the pending id and then
 * re-fetches both lists.
 */
class OrganizationViewModel(private val api: GestApi) : ViewModel() {

    private var started = false

    var state by mutableStateOf<GestLoadState>(GestLoadState.Loading)
        private set

    var managed by mutableStateOf<List<PropertyDTO>>(emptyList())
        private set

    var linkable by mutableStateOf<List<LinkablePropertyDTO>>(emptyList())
        private set

    /** Set when the best-effort `linkableProperties` fetch failed — see [fetch]. */
    var linkableLoadFailed by mutableStateOf(false)
        private set

    /** Id of the property currently being linked, so it does not
     *  double-submit. `null` when no link is in flight. */
    var linkingPropertyId by mutableStateOf<String?>(null)
        private set

    /** True while a link is in flight. */
    val isLinking: Boolean get() = linkingPropertyId != null

    /** Error from the last link attempt; cleared on the next attempt. */
    var linkErrorMessage by mutableStateOf<String?>(null)
        private set

    var isRefreshing by mutableStateOf(false)
        private set

    fun start() {
        // Repeated calls load only once; call load() directly to retry.
        if (started) return
        started = true
        load()
    }

    fun load() {
        // Unlike refresh(), this resets to Loading, so a failed reload shows the error state even
        // if a list was shown before.
        state = GestLoadState.Loading
        viewModelScope.launch { fetch() }
    }

    fun refresh() {
        viewModelScope.launch {
            isRefreshing = true
            try {
                fetch()
            } finally {
                // Reset in finally so the indicator also stops on cancellation.
                isRefreshing = false
            }
        }
    }

    private suspend fun fetch() = coroutineScope {
        // Start the best-effort fetch first, then do the main one alongside it.
        val linkableJob = async {
            // Failures are caught inside the async block because an exception escaping it would
            // cancel the surrounding coroutineScope and abort the main fetch.
            try {
                linkable = api.linkableProperties().properties
                linkableLoadFailed = false
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Non-fatal: only flagged, the screen state is left alone.
                linkableLoadFailed = true
            }
        }

        try {
            managed = api.properties().properties
            state = GestLoadState.Loaded
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the catch-all below cannot swallow a cancelled scope.
            throw e
        } catch (e: Exception) {
            // Keep a list that is already on screen through transient failures.
            if (state != GestLoadState.Loaded) state = loadStateFor(e)
        }

        // Wait for the linkable fetch to settle.
        linkableJob.await()
    }

    /** Links [propertyId], then refreshes both lists. A no-op while another
     *  link is already in flight. */
    fun link(propertyId: String) {
        // Checked and set before launching, so a second tap before the coroutine starts is still
        // rejected.
        if (linkingPropertyId != null) return
        linkingPropertyId = propertyId
        linkErrorMessage = null
        viewModelScope.launch {
            try {
                api.linkProperty(propertyId)
                // Re-fetch both lists.
                fetch()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // fetch() handles its own failures, so this message only reflects a failed
                // linkProperty call.
                linkErrorMessage = errorMessage(e, "Collegamento non riuscito.")
            } finally {
                // Cleared on success, failure and cancellation alike, so linking can never stay
                // blocked.
                linkingPropertyId = null
            }
        }
    }
}
