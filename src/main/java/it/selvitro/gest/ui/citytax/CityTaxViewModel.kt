package it.selvitro.gest.ui.citytax

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.api.cityTaxReport
import it.selvitro.gest.data.api.cityTaxSend
import it.selvitro.gest.data.api.cityTaxStatus
import it.selvitro.gest.data.model.CityTaxReportResponse
import it.selvitro.gest.ui.components.errorMessage
import it.selvitro.gest.ui.management.YearMonth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Lo stato condiviso di «Tassa di soggiorno»: mese scelto, consuntivo per
 * struttura, e caricamento che scarta le risposte fuori ordine.
 *
 * Il consuntivo si aggiorna SOLO in modo esplicito — alla partenza, al cambio
 * mese e al tiro verso il basso.
 */
class CityTaxViewModel(
    private val api: GestApi,
    initial: YearMonth = defaultCityTaxMonth(),
) : ViewModel() {

    var month by mutableStateOf(initial)
        private set

    var report by mutableStateOf<CityTaxReportResponse?>(null)
        internal set
    var error by mutableStateOf<String?>(null)
        internal set

    /** Il filtro strutture (null = tutte). */
    var filter by mutableStateOf<String?>(null)

    /** I fascicoli aperti. */
    var expanded by mutableStateOf(setOf<String>())

    /** L'azione in volo sulla struttura (null = nessuna). */
    var busy by mutableStateOf<String?>(null)
        private set

    /** L'ultimo esito per struttura. */
    var notice by mutableStateOf<Map<String, String>>(emptyMap())
        private set

    var isRefreshing by mutableStateOf(false)
        internal set

    private var started = false
    private var job: Job? = null

    /** Le strutture da mostrare: tutte, o quella del filtro. */
    val visible: List<CityTaxReportResponse.Property>
        get() = report?.properties.orEmpty().filter { filter == null || it.propertyId == filter }

    /** Una volta sola. */
    fun start() {
        // Repeated calls, such as one per recomposition, still fetch only once; later refreshes go
        // through shift or load.
        if (started) return
        started = true
        load()
    }

    /** Sposta il mese e carica. */
    fun shift(n: Int) {
        month = month.shift(n)
        report = null // niente dati di un altro mese a cavallo dello scambio
        load()
    }

    /**
     * @param pull il tiro della lista: gira la rotella.
     */
    fun load(pull: Boolean = false) {
        // Vince l'ultima richiesta: la precedente si annulla, e la risposta
        // per un mese non più scelto si scarta.
        job?.cancel()
        // The month is captured before launching so the response can be checked against the month
        // chosen by the time it arrives.
        val requested = month
        job = viewModelScope.launch {
            if (pull) isRefreshing = true
            try {
                val r = api.cityTaxReport(requested.param)
                // A report for a month no longer selected is dropped, even if it arrived before
                // cancellation took effect.
                if (requested != month) return@launch
                report = r
                error = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (requested != month) return@launch
                error = errorMessage(e, "Non riesco a calcolare il consuntivo.")
            } finally {
                // This runs on success, failure and cancellation, so the spinner cannot stay on.
                if (pull) isRefreshing = false
            }
        }
    }

    /** Invia il consuntivo della struttura. */
    fun send(p: CityTaxReportResponse.Property) {
        // The key combines action and property, so the UI can tell which button on which property
        // is in flight.
        busy = "send-${p.propertyId}"
        viewModelScope.launch {
            try {
                api.cityTaxSend(p.propertyId, month.param)
                // Notices are keyed by property id, so a newer outcome replaces the older one for
                // that property.
                notice = notice + (p.propertyId to "Inviato a ${p.settings.officeEmail}.")
                // The report is reloaded only after success; a failed send leaves it unchanged.
                load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                notice = notice + (p.propertyId to errorMessage(e, "Invio non riuscito."))
            } finally {
                busy = null
            }
        }
    }

    /** Segna riscosso/da riscuotere. */
    fun setPaid(p: CityTaxReportResponse.Property, paid: Boolean) {
        busy = "paid-${p.propertyId}"
        viewModelScope.launch {
            try {
                api.cityTaxStatus(p.propertyId, month.param, paid = paid)
                load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                notice = notice + (p.propertyId to errorMessage(e, "Non salvato."))
            } finally {
                busy = null
            }
        }
    }

    fun setNotice(id: String, text: String) {
        notice = notice + (id to text)
    }
}
