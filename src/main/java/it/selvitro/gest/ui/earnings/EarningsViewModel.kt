package it.selvitro.gest.ui.earnings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.api.earnings
import it.selvitro.gest.data.model.EarningsDTO
import it.selvitro.gest.ui.components.GestLoadState
import it.selvitro.gest.ui.components.errorMessage
import it.selvitro.gest.ui.components.loadStateFor
import it.selvitro.gest.ui.home.todayRome
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * ViewModel dell’area guadagni. Carica [EarningsDTO] per l’anno scelto e, in parallelo,
 * il totale dell’anno precedente per mostrare la variazione anno su anno.
 *
 * Mantiene cambio anno, refresh e messaggio di errore.
 */
class EarningsViewModel(
    private val api: GestApi,
    initialYear: Int = todayRome().year,
) : ViewModel() {

    var state by mutableStateOf<GestLoadState>(GestLoadState.Loading)
        private set

    /** Dati dell’anno corrente; `null` finché il caricamento non riesce. */
    var data by mutableStateOf<EarningsDTO?>(null)
        private set

    /** Anno attualmente mostrato. */
    var year by mutableIntStateOf(initialYear)
        private set

    /** Totale dell’anno precedente, per la riga “vs anno precedente”; `null` se non ancora noto. */
    var previousYearTotal by mutableStateOf<Double?>(null)
        private set

    /** Messaggio del tirata-per-aggiornare fallito (lascia visibili i dati correnti). */
    var refreshErrorMessage by mutableStateOf<String?>(null)
        private set

    var isRefreshing by mutableStateOf(false)
        private set

    private var started = false

    /** Carica la prima volta l’anno iniziale. Idempotente: ignorata dalle visite successive. */
    fun start() {
        if (started) return
        started = true
        load()
    }

    /** (Ri)carica l’anno corrente, con lo stato di caricamento a schermo. */
    fun load() {
        state = GestLoadState.Loading
        viewModelScope.launch { fetch() }
    }

    /** Aggiornamento silenzioso al tirata per refresh. */
    fun refresh() {
        viewModelScope.launch {
            // Unlike load(), state stays unchanged, so the current content remains visible during
            // the refresh.
            isRefreshing = true
            try {
                fetch()
            } finally {
                isRefreshing = false
            }
        }
    }

    /**
     * Sceglie un altro anno e ricarica. Ignora il cambio se l’anno è già quello mostrato.
     */
    fun selectYear(newYear: Int) {
        if (newYear == year) return
        year = newYear
        // Clear the old total so the new year is never compared against the previous selection's
        // figure.
        previousYearTotal = null
        state = GestLoadState.Loading
        viewModelScope.launch { fetch() }
    }

    /**
     * Recupera in parallelo l’anno corrente (principale) e l’anno precedente (per il confronto).
     * Il fallimento sull’anno corrente guida [state]/[refreshErrorMessage]; quello sull’anno
     * precedente è non fatale e lascia [previousYearTotal] a `null`.
     */
    private suspend fun fetch() {
        coroutineScope {
            // Snapshot the year at start. If selectYear runs while the requests are in flight,
            // both results are dropped, so a slow reply for an old year never overwrites the new
            // one.
            val requestedYear = year
            val previous = async {
                try {
                    val previousEarnings = api.earnings(requestedYear - 1)
                    if (requestedYear == year) previousYearTotal = previousEarnings.total
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (ignored: Exception) {
                    // Confronto non fatale: lascia previousYearTotal a null.
                }
            }
            try {
                val current = api.earnings(requestedYear)
                if (requestedYear == year) {
                    data = current
                    refreshErrorMessage = null
                    state = GestLoadState.Loaded
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (t: Exception) {
                if (requestedYear == year) {
                    // Once data is on screen, a failed reload keeps it and only sets
                    // refreshErrorMessage. From Loading, which includes right after selectYear,
                    // the error replaces the whole state instead.
                    if (state == GestLoadState.Loaded) {
                        refreshErrorMessage = errorMessage(t, "Errore di caricamento.")
                    } else {
                        state = loadStateFor(t)
                    }
                }
            }
            // Waiting for the comparison keeps isRefreshing true until both requests finish. It
            // cannot throw here, because its own failures are swallowed above.
            previous.await()
        }
    }
}
