/*
 * Holds Compose-observable state for a paged review list, optionally narrowed to one property,
 * filled by GestApi calls launched in viewModelScope. start runs load once; load fetches the
 * property list (empty on failure) and then the first page. refresh and selectProperty reload page
 * one, while loadMoreIfNeeded and loadNextPage append later pages. The first-page work and the
 * append work run as separate jobs, so a new first-page load can cancel stale requests.
 * Cancellation is rethrown in every catch, so only real failures become error state or messages.
 */
package it.selvitro.gest.ui.reviews

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.api.properties
import it.selvitro.gest.data.api.reviews
import it.selvitro.gest.data.model.PropertyDTO
import it.selvitro.gest.data.model.ReviewRowDTO
import it.selvitro.gest.data.model.ReviewSourceCountDTO
import it.selvitro.gest.ui.components.GestLoadState
import it.selvitro.gest.ui.components.errorMessage
import it.selvitro.gest.ui.components.loadStateFor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ReviewsViewModel(private val api: GestApi) : ViewModel() {

    var state: GestLoadState by mutableStateOf(GestLoadState.Loading)
        private set
    var reviews: List<ReviewRowDTO> by mutableStateOf(emptyList())
        private set
    var total: Int by mutableStateOf(0)
        private set
    var averageRating: Double? by mutableStateOf(null)
        private set
    var bySource: List<ReviewSourceCountDTO> by mutableStateOf(emptyList())
        private set
    var properties: List<PropertyDTO> by mutableStateOf(emptyList())
        private set

    /**
     * Property currently scoping the reviews; null means no property filter.
     */
    var filterPropertyId: String? by mutableStateOf(null)
        private set
    /**
     * Looked up in the loaded properties, so it is null when no filter is set or when the id is
     * not in that list, for example after the properties call failed.
     */
    val filterPropertyTitle: String?
        get() = properties.firstOrNull { it.id == filterPropertyId }?.title

    var isLoadingMore: Boolean by mutableStateOf(false)
        private set
    var hasMore: Boolean by mutableStateOf(false)
        private set
    var loadMoreErrorMessage: String? by mutableStateOf(null)
        private set
    var isRefreshing: Boolean by mutableStateOf(false)
        private set

    /**
     * Last page number the server reported; loadNextPage requests page + 1.
     */
    private var page: Int = 0
    private var job: Job? = null
    private var moreJob: Job? = null
    private var started = false

    fun start() {
        // Later reloads must go through load or refresh, because this guard makes repeated start
        // calls do nothing.
        if (started) return
        started = true
        load()
    }

    fun load() {
        state = GestLoadState.Loading
        // Cancelling the previous job stops an older response from overwriting newer state.
        job?.cancel()
        job = viewModelScope.launch {
            properties = try { api.properties().properties } catch (e: CancellationException) { throw e } catch (_: Exception) { emptyList() }
            firstPage()
        }
    }

    fun refresh() {
        job?.cancel()
        // Unlike load, this leaves state unchanged, so the current list stays visible while
        // isRefreshing is true.
        job = viewModelScope.launch {
            isRefreshing = true
            try { firstPage() } finally { isRefreshing = false }
        }
    }

    /** Scope (or clear) the property filter and reload the first page. */
    fun selectProperty(id: String?) {
        // Passing the current id again, including null twice, returns early without clearing or
        // reloading.
        if (id == filterPropertyId) return
        filterPropertyId = id
        state = GestLoadState.Loading
        reviews = emptyList()
        job?.cancel()
        // moreJob is cancelled too, so a page fetched for the old filter is not appended to the
        // new list.
        moreJob?.cancel()
        job = viewModelScope.launch { firstPage() }
    }

    private suspend fun firstPage() {
        try {
            val r = api.reviews(propertyId = filterPropertyId, page = 1)
            reviews = r.reviews
            // pageCount is the size of the server page, while apply reads the accumulated list
            // size from reviews on its own.
            apply(r.total, r.page, r.averageRating, r.bySource, r.reviews.size)
            loadMoreErrorMessage = null
            state = GestLoadState.Loaded
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            state = loadStateFor(e)
        }
    }

    private fun apply(total: Int, page: Int, avg: Double?, sources: List<ReviewSourceCountDTO>, pageCount: Int) {
        this.total = total
        this.page = page
        this.averageRating = avg
        this.bySource = sources
        // Uses the accumulated list size, so after loadNextPage it counts only the reviews kept
        // after duplicates were dropped.
        this.hasMore = hasMoreReviews(reviews.size, total, pageCount)
    }

    fun loadMoreIfNeeded(index: Int) {
        // Prefetch window of 8: with 40 reviews loaded, reaching index 32 or later (40 - 32 = 8)
        // starts the next page.
        if (hasMore && !isLoadingMore && reviews.size - index <= 8) loadNextPage()
    }

    fun loadNextPage() {
        if (isLoadingMore) return
        isLoadingMore = true
        loadMoreErrorMessage = null
        moreJob = viewModelScope.launch {
            try {
                val r = api.reviews(propertyId = filterPropertyId, page = page + 1)
                // Skip reviews that are already in the list.
                val fresh = r.reviews.filter { f -> reviews.none { it.id == f.id } }
                reviews = reviews + fresh
                apply(r.total, r.page, r.averageRating, r.bySource, r.reviews.size)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // page and reviews stay unchanged on failure, so a retry requests the same page
                // again.
                loadMoreErrorMessage = errorMessage(e, "Impossibile caricare altre recensioni.")
            } finally {
                isLoadingMore = false
            }
        }
    }
}
