package it.selvitro.gest.ui.bookings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.selvitro.gest.data.ApiError
import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.api.bookings
import it.selvitro.gest.data.api.createBooking
import it.selvitro.gest.data.api.properties
import it.selvitro.gest.data.model.BookingRowDTO
import it.selvitro.gest.data.model.BookingsResponse
import it.selvitro.gest.data.model.CreateBookingBody
import it.selvitro.gest.data.model.PropertyDTO
import it.selvitro.gest.ui.components.GestLoadState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Stato della lista prenotazioni: carica immobili e pagine di prenotazioni dal client [GestApi] via
 * `viewModelScope` e pubblica il risultato in `mutableStateOf` osservati dalla UI.
 *
 * La lista è paginata per numero di pagina (la prima è 1); ogni pagina successiva viene appesa a
 * [bookings]. Un refresh cancella il caricamento in corso ([fetchJob]).
 *
 * Al fallimento di un refresh con lista già caricata la vista resta e [refreshErrorMessage] segnala
 * l'errore; altrimenti [state] passa allo stato di errore.
 */
class BookingsViewModel(
    private val api: GestApi,
    preset: ConsuntivoPreset? = null,
) : ViewModel() {

    var state by mutableStateOf<GestLoadState>(GestLoadState.Loading)
        private set

    /** Prenotazioni caricate finora (tutte le pagine). */
    var bookings by mutableStateOf(emptyList<BookingRowDTO>())
        private set

    /** Totale lato server del set FILTRATO. */
    var total by mutableStateOf(0)
        private set

    /** True se ci sono altre pagine da caricare (vedi [hasMoreAfter]). */
    var hasMore by mutableStateOf(false)
        private set

    /** True durante un refresh sopra una lista già caricata. */
    var isRefreshing by mutableStateOf(false)
        private set

    /** True mentre si carica la pagina successiva. */
    var isLoadingMore by mutableStateOf(false)
        private set

    /**
     * Errore dell'ultimo refresh fallito sopra una lista già caricata, distinto da [state].
     * Null dopo un refresh riuscito.
     */
    var refreshErrorMessage by mutableStateOf<String?>(null)
        private set

    /** Errore dell'ultimo caricamento di pagina successiva fallito; null all'avvio di un nuovo caricamento. */
    var loadMoreErrorMessage by mutableStateOf<String?>(null)
        private set

    /** Immobili; lista vuota se il loro caricamento fallisce. */
    var properties by mutableStateOf(emptyList<PropertyDTO>())
        private set

    /** Filtri correnti (dal preset, se presente, altrimenti default). */
    var filters by mutableStateOf(preset?.filters() ?: BookingFilters())
        private set

    /** Errore dell'ultima creazione, null se ok/iniziale. */
    var createErrorMessage by mutableStateOf<String?>(null)
        private set

    private var started = false

    // Ultima pagina caricata; la successiva da chiedere è currentPage + 1.
    private var currentPage = 0

    // Caricamento in corso (prima pagina o successiva), o null. firstPage lo cancella prima di ripartire,
    // così un fetch obsoleto non sovrascrive la lista dei nuovi filtri.
    private var fetchJob: Job? = null

    /** Load iniziale, eseguito una sola volta. */
    fun start() {
        // Only start is guarded; calling load directly always reloads.
        if (started) return
        started = true
        load()
    }

    /**
     * Carica immobili + prima pagina. Il fallimento degli immobili degrada morbido (lista vuota), non blocca.
     */
    fun load() {
        // Set before firstPage so that isRefreshing is computed as false and a failure lands in
        // state rather than in refreshErrorMessage.
        state = GestLoadState.Loading
        // This job is not kept in fetchJob, so firstPage's cancel never stops it; it runs
        // alongside the first-page fetch.
        viewModelScope.launch {
            properties = try {
                api.properties().properties
            } catch (e: CancellationException) {
                // kotlinx.coroutines.CancellationException is an alias of this class, so coroutine
                // cancellation is caught here and rethrown.
                throw e // la cancellation deve propagare, non degradare morbido
            } catch (_: Exception) {
                emptyList()
            }
        }
        // Called right after launching, not inside it, so properties and the first page load
        // concurrently.
        firstPage()
    }

    /** Ricarica la prima pagina con i filtri correnti. */
    fun refresh() {
        firstPage()
    }

    /** Applica i filtri e ricarica. */
    fun applyFilters(f: BookingFilters) {
        filters = f
        refresh()
    }

    /** Filtri al default. */
    fun resetFilters() = applyFilters(BookingFilters())

    /**
     * Prima pagina sotto i filtri correnti. Cancella ogni [fetchJob] in corso prima del nuovo fetch.
     * [isRefreshing] vale true solo se la lista era già caricata.
     */
    private fun firstPage() {
        fetchJob?.cancel()
        // Cleared at once, because the cancelled append's finally block only runs later and would
        // otherwise keep blocking loadNextPage.
        isLoadingMore = false
        loadMoreErrorMessage = null
        fetchJob = viewModelScope.launch {
            // Read inside the coroutine, so it reflects state when the job starts; it is false
            // after load() set Loading.
            isRefreshing = state is GestLoadState.Loaded
            try {
                val response = fetch(1)
                bookings = response.bookings
                total = response.total
                currentPage = response.page
                // Arguments are the rows held so far, the server total and the size of the page
                // just received.
                hasMore = hasMoreAfter(bookings.size, total, response.bookings.size)
                refreshErrorMessage = null // un refresh riuscito ripulisce l'errore di un refresh precedente
                state = GestLoadState.Loaded
            } catch (e: CancellationException) {
                throw e // cancellation propaga, non degradare morbido
            } catch (e: Exception) {
                applyFailure(e)
            } finally {
                isRefreshing = false
            }
        }
    }

    /**
     * Carica la pagina successiva quando [currentIndex] è vicino alla fine della lista caricata
     * (vedi [shouldPrefetch]), se ci sono altre pagine e nessun caricamento è in corso.
     */
    fun loadMoreIfNeeded(currentIndex: Int) {
        if (!hasMore || isLoadingMore) return
        if (shouldPrefetch(currentIndex, bookings.size)) loadNextPage()
    }

    /**
     * Append della pagina successiva. No-op se un altro caricamento è già in corso ([isLoadingMore]) o
     * non ci sono altre pagine ([hasMore] falso). Al fallimento la lista resta invariata e
     * [loadMoreErrorMessage] riporta l'errore.
     */
    fun loadNextPage() {
        if (isLoadingMore || !hasMore || fetchJob?.isActive == true) return
        // Set synchronously before launching, so a second call in the same frame returns early.
        isLoadingMore = true
        loadMoreErrorMessage = null
        // Stored in fetchJob so a later firstPage cancels this append too; otherwise a stale page
        // could be appended to the list of the new filters.
        fetchJob = viewModelScope.launch {
            try {
                // Uses the page number echoed by the server, not the requested one.
                val response = fetch(currentPage + 1)
                bookings = bookings + response.bookings
                total = response.total
                currentPage = response.page
                hasMore = hasMoreAfter(bookings.size, total, response.bookings.size)
            } catch (e: CancellationException) {
                throw e // la cancellation deve propagare, non degradare morbido
            } catch (e: Exception) {
                loadMoreErrorMessage = (e as? ApiError)?.message ?: "Impossibile caricare altre prenotazioni."
            } finally {
                isLoadingMore = false
            }
        }
    }

    /**
     * Filters are read when the coroutine runs, not when the load was requested.
     */
    private suspend fun fetch(page: Int): BookingsResponse =
        api.bookings(
            from = filters.from,
            to = filters.to,
            propertyId = filters.propertyId,
            channel = filters.channel,
            status = filters.status,
            page = page,
        )

    /**
     * Con lista già caricata segnala l'errore in [refreshErrorMessage] lasciando la vista; altrimenti
     * imposta lo stato d'errore in base al tipo di [ApiError].
     */
    private fun applyFailure(e: Exception) {
        val message = (e as? ApiError)?.message
        // Decided by state at failure time; a failure after load() reset it to Loading always goes
        // to state.
        if (state is GestLoadState.Loaded) {
            refreshErrorMessage = message ?: "Errore di caricamento."
        } else {
            state = when (e) {
                is ApiError.Offline -> GestLoadState.Offline
                is ApiError.NoOrg -> GestLoadState.NoOrg(message ?: "")
                else -> GestLoadState.Error(message ?: "Errore di caricamento.")
            }
        }
    }

    /** Resetta l'eventuale errore di creazione. */
    fun clearCreateError() {
        createErrorMessage = null
    }

    /** Crea la prenotazione e al successo ricarica ([refresh]); true se riuscita, altrimenti false con [createErrorMessage]. */
    suspend fun createBooking(body: CreateBookingBody): Boolean {
        // Cleared first so a stale message never survives a successful retry.
        createErrorMessage = null
        try {
            api.createBooking(body)
            // refresh only launches the reload, so true means the booking was created, not that
            // the list is already updated.
            refresh()
            return true
        } catch (e: CancellationException) {
            throw e // la cancellation deve propagare, non degradare morbido
        } catch (e: Exception) {
            createErrorMessage = (e as? ApiError)?.message ?: "Creazione non riuscita, riprova."
            return false
        }
    }
}
