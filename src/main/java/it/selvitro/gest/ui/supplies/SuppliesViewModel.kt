/*
 * Holds the supplies list for a Compose screen and keeps it in step with the server. start loads
 * only once, while load and refresh both go through fetch, which replaces items and sets the page
 * state. Quantity changes and deletions change items at once, then call the server, and roll back
 * with an actionErrorMessage if the call fails. Quantity calls go through SupplyQuantityQueue.
 * createItem reports its failures separately in createErrorMessage.
 */
package it.selvitro.gest.ui.supplies

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.api.createSupplyItem
import it.selvitro.gest.data.api.deleteSupplyItem
import it.selvitro.gest.data.api.supplies
import it.selvitro.gest.data.api.updateSupplyItem
import it.selvitro.gest.data.model.CreateSupplyBody
import it.selvitro.gest.data.model.SupplyItemDTO
import it.selvitro.gest.ui.components.GestLoadState
import it.selvitro.gest.ui.components.errorMessage
import it.selvitro.gest.ui.components.loadStateFor
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.launch

class SuppliesViewModel(private val api: GestApi) : ViewModel() {
    var state: GestLoadState by mutableStateOf(GestLoadState.Loading)
        private set
    var items: List<SupplyItemDTO> by mutableStateOf(emptyList())
        private set
    var actionErrorMessage: String? by mutableStateOf(null)
        private set
    var createErrorMessage: String? by mutableStateOf(null)
        private set
    var isRefreshing: Boolean by mutableStateOf(false)
        private set
    /**
     * Set by start, so only the first call to start triggers a load.
     */
    private var started = false

    // Sends quantity changes to the server; on failure the item is put back to its previous quantity.
    private val queue = SupplyQuantityQueue(
        viewModelScope,
        { id: String, quantity: Double -> api.updateSupplyItem(id, quantity) },
        { id: String, previous: Double, error: Throwable ->
            items = items.map { if (it.id == id) it.copy(quantity = previous) else it }
            actionErrorMessage = errorMessage(error, "Impossibile aggiornare la quantit\u00e0.")
        },
        { actionErrorMessage = null },
    )

    /**
     * Matches the category exactly and returns an empty list when nothing matches.
     */
    fun items(category: String): List<SupplyItemDTO> = items.filter { it.category == category }

    fun start() {
        if (started) return
        started = true
        load()
    }

    fun load() {
        state = GestLoadState.Loading
        // fetch catches its own errors, so this coroutine ends abnormally only on cancellation.
        viewModelScope.launch { fetch(isRefresh = false) }
    }

    fun refresh() {
        viewModelScope.launch {
            // Reset in finally, so the indicator clears even when the coroutine is cancelled.
            isRefreshing = true
            try {
                fetch(isRefresh = true)
            } finally {
                isRefreshing = false
            }
        }
    }

    private suspend fun fetch(isRefresh: Boolean) {
        try {
            items = api.supplies().items
            actionErrorMessage = null
            state = GestLoadState.Loaded
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of showing it as a load
            // error.
            throw e
        } catch (e: Exception) {
            // A failed refresh of already loaded data only shows a message instead of replacing the page.
            if (isRefresh && state == GestLoadState.Loaded) {
                actionErrorMessage = errorMessage(e, "Errore di caricamento.")
            } else {
                state = loadStateFor(e)
            }
        }
    }

    fun adjustQuantity(item: SupplyItemDTO, delta: Double) {
        val current = items.firstOrNull { it.id == item.id } ?: return
        // Clamps at zero. With quantity 1.0 and delta -2.0 the result is 0.0. If the quantity is
        // already 0.0, the next line returns without sending anything.
        val newQuantity = max(0.0, current.quantity + delta)
        if (newQuantity == current.quantity) return
        items = items.map { if (it.id == item.id) it.copy(quantity = newQuantity) else it }
        // The current quantity goes to the queue as the value to restore if the update fails.
        queue.submit(item.id, current.quantity, newQuantity)
    }

    fun deleteItem(item: SupplyItemDTO) {
        // The position is recorded before removal so a failed delete can reinsert the item there.
        val index = items.indexOfFirst { it.id == item.id }
        if (index < 0) return
        items = items.filter { it.id != item.id }
        viewModelScope.launch {
            try {
                api.deleteSupplyItem(item.id)
                actionErrorMessage = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Put the item back where it was.
                val list = items.toMutableList()
                // minOf guards against the list having shrunk meanwhile. For example, an item
                // removed at index 5 from a list that now has 3 entries is appended at index 3.
                list.add(minOf(index, list.size), item)
                items = list
                actionErrorMessage = errorMessage(e, "Impossibile eliminare la voce.")
            }
        }
    }

    fun clearCreateError() {
        createErrorMessage = null
    }

    /**
     * Returns true as soon as the create call succeeds. The reload that follows handles its own
     * errors, so a failed reload still yields true.
     */
    suspend fun createItem(body: CreateSupplyBody): Boolean {
        createErrorMessage = null
        return try {
            api.createSupplyItem(body)
            fetch(isRefresh = true)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            createErrorMessage = errorMessage(e, "Impossibile creare la voce.")
            false
        }
    }
}
