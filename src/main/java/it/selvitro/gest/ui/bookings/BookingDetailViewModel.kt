/*
 * Holds one booking's detail for a Compose screen, loading it through the API and applying
 * confirm, cancel, mark-paid and note changes. load sets Loading, then Loaded or a failure state
 * chosen by the ApiError kind. Every action goes through perform: it shows an optimistic copy at
 * once, calls the API, reloads and calls onMutated. On failure it restores the earlier booking and
 * sets actionErrorMessage.
 */
package it.selvitro.gest.ui.bookings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.selvitro.gest.data.ApiError
import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.api.booking
import it.selvitro.gest.data.api.cancelBooking
import it.selvitro.gest.data.api.confirmBooking
import it.selvitro.gest.data.api.markBookingPaid
import it.selvitro.gest.data.api.setBookingNotes
import it.selvitro.gest.data.model.BookingDetailDTO
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class BookingDetailViewModel(
    private val api: GestApi,
    private val bookingId: String,
    var onMutated: () -> Unit = {},
) : ViewModel() {

    var state: BookingDetailState by mutableStateOf(BookingDetailState.Loading)
        private set
    var actionErrorMessage: String? by mutableStateOf(null)
        private set
    var isPerformingAction: Boolean by mutableStateOf(false)
        private set

    fun load() {
        state = BookingDetailState.Loading
        viewModelScope.launch {
            state = try {
                BookingDetailState.Loaded(api.booking(bookingId))
            } catch (ce: CancellationException) {
                // Rethrown so cancelling the scope stops the coroutine instead of turning into an
                // error state.
                throw ce
            } catch (e: Exception) {
                when (e) {
                    is ApiError.NotFound -> BookingDetailState.NotFound
                    is ApiError.NoOrg -> BookingDetailState.NoOrg(e.message ?: "Nessuna organizzazione collegata.")
                    is ApiError.Offline -> BookingDetailState.Offline
                    else -> BookingDetailState.Error((e as? ApiError)?.message ?: "Errore di caricamento.")
                }
            }
        }
    }

    fun confirm() = perform(
        { it.optimisticConfirm() },
    ) { api.confirmBooking(bookingId) }

    fun cancel(reason: String?) = perform(
        { it.optimisticCancel() },
    ) { api.cancelBooking(bookingId, reason) }

    fun markPaid() = perform(
        { it.optimisticPaid() },
    ) { api.markBookingPaid(bookingId) }

    fun saveNotes(text: String) = perform(
        { it.optimisticNotes(text) },
    ) { api.setBookingNotes(bookingId, text) }

    /** Aggiornamento ottimistico → chiamata → ricarica; in caso di errore ripristina lo stato precedente. */
    private fun perform(optimistic: (BookingDetailDTO) -> BookingDetailDTO, call: suspend () -> Unit) {
        // Actions do nothing unless a booking is loaded; current is kept so a failed call can roll
        // back to it.
        val current = (state as? BookingDetailState.Loaded)?.booking ?: return
        // A second action while one is in flight returns here, so optimistic updates never stack.
        if (isPerformingAction) return
        actionErrorMessage = null
        isPerformingAction = true
        state = BookingDetailState.Loaded(optimistic(current))
        viewModelScope.launch {
            try {
                call()
                try {
                    // Replaces the optimistic copy with the server's version of the booking.
                    state = BookingDetailState.Loaded(api.booking(bookingId))
                } catch (ce: CancellationException) {
                    throw ce
                } catch (e: Exception) {
                    // L'operazione è riuscita: un errore nel ricaricamento viene ignorato.
                }
                onMutated()
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // Ripristina lo stato precedente e mostra l'errore.
                state = BookingDetailState.Loaded(current)
                actionErrorMessage = (e as? ApiError)?.message ?: "Operazione non riuscita, riprova."
            } finally {
                // Runs on success, failure and cancellation alike, so the flag never stays stuck
                // and later actions can run.
                isPerformingAction = false
            }
        }
    }
}
