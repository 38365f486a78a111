package it.selvitro.gest.ui.calendar

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.selvitro.gest.data.ApiError
import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.api.calendar
import it.selvitro.gest.data.api.setAvailability
import it.selvitro.gest.data.model.CalendarPropertyDTO
import it.selvitro.gest.ui.bookings.parsedPrice
import it.selvitro.gest.ui.home.todayRome
import it.selvitro.gest.ui.stay.applyAvailabilityPatch
import it.selvitro.gest.ui.stay.availabilityBody
import it.selvitro.gest.ui.stay.expandDateRange
import it.selvitro.gest.ui.stay.restoreDays
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Store del calendario disponibilità.
 *
 * Un solo GET con finestra fissa di 60 giorni a partire da oggi (Europe/Rome).
 *
 * Le scritture sono update ottimistici per-data: se il server rifiuta la
 * scrittura il patch viene annullato e `writeErrorMessage` spiega il perché.
 */
class CalendarStore(private val api: GestApi) : ViewModel() {

    companion object {
        const val WINDOW_DAYS = 60
    }

    sealed interface State {
        data object Loading : State

        data object Loaded : State

        data class NoOrg(val message: String) : State

        data object Offline : State

        /** errore al primo caricamento: nessun dato in cache */
        data class Error(val message: String) : State
    }

    var state: State by mutableStateOf(State.Loading)
        private set

    /** ultimi dati validi: sopravvivono a un aggiornamento fallito */
    var properties: List<CalendarPropertyDTO> by mutableStateOf(emptyList())
        private set

    /** finestra caricata (ISO) */
    var windowFrom: String by mutableStateOf("")
        private set

    var windowTo: String by mutableStateOf("")
        private set

    /** struttura mostrata (UI-only): null se l'org non ha strutture */
    var selectedPropertyId: String? by mutableStateOf(null)

    /**
     * Messaggio di esito dell'ultima scrittura non confermata dal server;
     * null quando non ci sono errori pendenti.
     */
    var writeErrorMessage: String? by mutableStateOf(null)
        private set

    /**
     * Errore sull'ultimo tentativo di aggiornamento mentre `properties`
     * contiene già dati validi: il fallimento non cambia lo stato della vista.
     */
    var refreshErrorMessage: String? by mutableStateOf(null)
        private set

    /** Aggiornamento in corso. */
    var isRefreshing: Boolean by mutableStateOf(false)
        private set

    private var started = false

    fun start() {
        // Later calls do nothing; use load() or refresh() to read again.
        if (started) return
        started = true
        load()
    }

    /** Caricamento pieno: torna a Loading e rilegge la finestra. */
    fun load() {
        state = State.Loading
        viewModelScope.launch { fetch() }
    }

    /** Aggiornamento senza passare da Loading. */
    fun refresh() {
        viewModelScope.launch {
            isRefreshing = true
            try {
                fetch()
            } finally {
                isRefreshing = false
            }
        }
    }

    private suspend fun fetch() {
        val from = todayRome()
        // Both ends count, so today plus 59 gives 60 days; e.g. from 2024-03-01 the window ends
        // 2024-04-29.
        val to = from.plusDays(WINDOW_DAYS - 1L)
        // Set before the request, so the window shows what was asked for even if the call fails.
        windowFrom = from.toString()
        windowTo = to.toString()
        try {
            val response = api.calendar(windowFrom, windowTo)
            properties = response.properties
            // seleziona la prima struttura se nessuna è selezionata o quella mostrata non esiste più
            val selected = selectedPropertyId
            // When the list is empty, firstOrNull leaves the selection null.
            if (selected == null || properties.none { it.propertyId == selected }) {
                selectedPropertyId = properties.firstOrNull()?.propertyId
            }
            refreshErrorMessage = null
            state = State.Loaded
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val message = when (e) {
                is ApiError.Offline -> "Aggiornamento non riuscito: nessuna connessione."
                is ApiError -> e.message ?: "Errore di caricamento."
                else -> "Errore di caricamento."
            }
            // A full load() sets Loading first, so only refresh() on loaded data keeps the old
            // view here; a failed load falls through to an error state.
            if (state is State.Loaded) {
                // aggiornamento fallito: i dati in cache restano validi, nessun cambio di stato
                refreshErrorMessage = message
                return
            }
            state = when (e) {
                is ApiError.NoOrg -> State.NoOrg(message)
                is ApiError.Offline -> State.Offline
                else -> State.Error(message)
            }
        }
    }

    /**
     * Scrittura ottimistica + invio a setAvailability. false se la scrittura
     * è fallita: il patch viene annullato e `writeErrorMessage` spiega il perché.
     */
    suspend fun applyAvailability(
        propertyId: String,
        from: String,
        to: String,
        isAvailable: Boolean?,
        price: Double?,
        resetPrice: Boolean,
        minStay: Int? = null,
    ): Boolean {
        // Clears any earlier message so that a stale error never survives a new attempt.
        writeErrorMessage = null
        val index = properties.indexOfFirst { it.propertyId == propertyId }
        if (index < 0) {
            writeErrorMessage = "Struttura non trovata."
            return false
        }
        val range = expandDateRange(from, to)
        if (range.isEmpty()) {
            writeErrorMessage = "Il periodo indicato non è valido."
            return false
        }
        // Only the days inside the range are saved, before the patch, so a rollback restores
        // exactly what the patch touched and leaves other days alone.
        val snapshot = properties[index].days.filter { it.date in range }
        mutate(index) { applyAvailabilityPatch(it, range, isAvailable, price, resetPrice, minStay) }
        return try {
            api.setAvailability(
                availabilityBody(
                    propertyId, from, to, isAvailable, price, resetPrice, minStay,
                ),
            )
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // annulla il patch; il messaggio spiega il fallimento
            mutate(index) { restoreDays(it, snapshot) }
            writeErrorMessage = (e as? ApiError)?.message ?: "Scrittura non riuscita."
            false
        }
    }

    /**
     * Salvataggio dello sheet "Modifica date": la disponibilità scelta e, per [BlockPrice.Set],
     * l'importo digitato; [BlockPrice.Reset] riporta il prezzo al valore predefinito.
     */
    suspend fun applyBlock(
        propertyId: String,
        from: String,
        to: String,
        availability: BlockAvailability,
        price: BlockPrice,
        priceText: String,
    ): Boolean {
        val amount = if (price == BlockPrice.Set) parsedPrice(priceText) else null
        return applyAvailability(propertyId, from, to, availability.value, amount, price == BlockPrice.Reset)
    }

    fun clearWriteError() {
        writeErrorMessage = null
    }

    private fun mutate(index: Int, transform: (CalendarPropertyDTO) -> CalendarPropertyDTO) {
        // A new list is assigned rather than the held one being edited, so the state setter sees a
        // changed value.
        val copy = properties.toMutableList()
        copy[index] = transform(copy[index])
        properties = copy
    }
}
