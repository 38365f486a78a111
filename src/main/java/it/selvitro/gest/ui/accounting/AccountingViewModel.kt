package it.selvitro.gest.ui.accounting

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.api.accounting
import it.selvitro.gest.data.api.saveAccountingSettings
import it.selvitro.gest.data.model.AccountingSettingsBody
import it.selvitro.gest.ui.components.errorMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Loads the accounting data for the selected period. A `null` [propertyId] means no
 * property filter.
 */
class AccountingViewModel(
    private val api: GestApi,
    private val propertyId: String? = null,
) : ViewModel() {

    var state by mutableStateOf<AccountingState>(AccountingState.Loading)
        private set
    var period by mutableStateOf(AccountingPeriod.ThisMonth)
        private set

    /**
     * True while a pull-to-refresh is in flight. A pull keeps the current content visible
     * and lets the pull indicator animate.
     */
    var isRefreshing by mutableStateOf(false)
        private set

    private var started = false

    // A single in-flight load, cancelled when a new load starts.
    private var job: Job? = null

    /** Loads once, on the first call. */
    fun start(initial: AccountingPeriod) {
        // Later calls are ignored, so the initial load runs once per view model.
        if (started) return
        started = true
        load(initial)
    }

    /**
     * Defaults reload the current period. period changes at once, before data arrives, while
     * Loaded keeps the period its data belongs to.
     */
    fun load(p: AccountingPeriod = period, pullToRefresh: Boolean = false) {
        period = p
        // Content already loaded stays on screen while reloading; the full-screen Loading
        // state is shown only when nothing has been loaded yet.
        if (state !is AccountingState.Loaded) state = AccountingState.Loading
        // Cancelling first keeps a slower earlier request from overwriting this one's result.
        job?.cancel()
        job = viewModelScope.launch {
            if (pullToRefresh) isRefreshing = true
            try {
                val (from, to) = p.range()
                val dto = api.accounting(from, to, propertyId)
                state = AccountingState.Loaded(dto, p)
            } catch (e: CancellationException) {
                // Rethrown so a load cancelled by a newer one ends without writing Error over the
                // newer state.
                throw e
            } catch (e: Exception) {
                state = AccountingState.Error(errorMessage(e, "Errore di caricamento."))
            } finally {
                if (pullToRefresh) isRefreshing = false
            }
        }
    }

    /**
     * Persists the settings, then reloads so the shown data reflects the edit. Returns a
     * user-facing error message on failure, or null on success.
     */
    suspend fun saveSettings(body: AccountingSettingsBody): String? {
        try {
            api.saveAccountingSettings(body)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return errorMessage(e, "Salvataggio non riuscito.")
        }
        try {
            // load only launches a job and returns, so null means the save succeeded; reload
            // failures appear in state, not here.
            load()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return errorMessage(e, "Salvataggio non riuscito.")
        }
        return null
    }
}
