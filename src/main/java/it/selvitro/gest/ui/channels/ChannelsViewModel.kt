package it.selvitro.gest.ui.channels

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.api.channelActivity
import it.selvitro.gest.data.api.channels
import it.selvitro.gest.data.api.connectChannel
import it.selvitro.gest.data.api.disconnectChannel
import it.selvitro.gest.data.api.properties
import it.selvitro.gest.data.api.requestChannelSync
import it.selvitro.gest.data.model.ChannelDTO
import it.selvitro.gest.data.model.ChannelPlatform
import it.selvitro.gest.data.model.PropertyDTO
import it.selvitro.gest.data.model.SyncActivityRowDTO
import it.selvitro.gest.ui.channels.direct.ApiNativeTransport
import it.selvitro.gest.ui.channels.direct.NativeChannelsClient
import it.selvitro.gest.ui.channels.direct.NativeLinkState
import it.selvitro.gest.ui.channels.direct.NativeOTA
import it.selvitro.gest.ui.components.GestLoadState
import it.selvitro.gest.ui.components.errorMessage
import it.selvitro.gest.ui.components.loadStateFor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * ViewModel della vista Canali. Carica in parallelo canali, attività di
 * sincronizzazione, strutture e stato del collegamento nativo.
 *
 * - **Azioni ottimistiche** con rollback al fallimento: disconnetti,
 *   richiedi sincronizzazione.
 */
class ChannelsViewModel(private val api: GestApi) : ViewModel() {

    var state by mutableStateOf<GestLoadState>(GestLoadState.Loading)
        private set
    var channels by mutableStateOf<List<ChannelDTO>>(emptyList())
        private set
    var properties by mutableStateOf<List<PropertyDTO>>(emptyList())
        private set

    /** Attività di sincronizzazione recente. */
    var activity by mutableStateOf<List<SyncActivityRowDTO>>(emptyList())
        private set
    /** Totale lato server degli eventi di attività disponibili. */
    var activityTotal by mutableStateOf(0)
        private set
    var isLoadingMoreActivity by mutableStateOf(false)
        private set
    /** `true` quando sono disponibili altre pagine del log di attività. */
    var hasMoreActivity by mutableStateOf(false)
        private set
    /**
     * Fallimento del caricamento di altra attività, mostrato sotto il log
     * invece di chiudere la pagina già visibile.
     */
    var activityLoadMoreErrorMessage by mutableStateOf<String?>(null)
        private set

    /** ID del canale con un'azione in corso. */
    var pendingChannelId by mutableStateOf<String?>(null)
        private set

    /**
     * Fallimento di un'azione su un canale (disconnetti / sincronizza).
     */
    var actionErrorMessage by mutableStateOf<String?>(null)
        private set

    /** Stato del collegamento dall'app nativa, per struttura. */
    var nativeStatus by mutableStateOf<Map<String, Map<NativeOTA, NativeLinkState>>>(emptyMap())
        private set

    /**
     * True quando il caricamento dello stato nativo è fallito: in quel caso
     * [nativeStatus] per struttura restituisce uno stub "Stato non
     * disponibile" invece di una mappa vuota.
     */
    var nativeStatusFailed by mutableStateOf(false)
        private set

    val nativeClient: NativeChannelsClient = NativeChannelsClient(ApiNativeTransport(api))

    private var activityPage = 1

    var isRefreshing by mutableStateOf(false)
        private set

    /** Strutture raggruppate che fanno da base alla lista. */
    val groups: List<ChannelGroup> get() = channelGroups(properties, channels)

    /** Stato nativo di una struttura, o stubs Unknown quando il fetch è fallito. */
    fun nativeStatus(propertyId: String): Map<NativeOTA, NativeLinkState> =
        nativeStatus[propertyId] ?: if (nativeStatusFailed) {
            // Both platforms get the same stub, so the row shows a status instead of disappearing.
            val unknown = NativeLinkState.Unknown("Stato non disponibile in questo momento.")
            mapOf(NativeOTA.Airbnb to unknown, NativeOTA.Booking to unknown)
        } else {
            emptyMap()
        }

    private var started = false

    fun start() {
        // Repeated calls, such as on recomposition, load only once per ViewModel.
        if (started) return
        started = true
        load()
    }

    fun load() {
        // Sets the full-screen Loading state. refresh() keeps the visible data and only toggles
        // isRefreshing.
        state = GestLoadState.Loading
        viewModelScope.launch { fetch() }
    }

    fun refresh() {
        viewModelScope.launch {
            isRefreshing = true
            try { fetch() } finally { isRefreshing = false }
        }
    }

    /** Ricarica i dati e attende il completamento. */
    suspend fun refreshNow() {
        fetch()
    }

    /** Contatore di generazione: un fetch concorrente non deve sovrascrivere i valori ottimistici. */
    private var generation = 0

    /** Errore dell'ultimo aggiornamento quando i dati sono già stati caricati. */
    var refreshErrorMessage by mutableStateOf<String?>(null)
        private set

    private suspend fun fetch() = coroutineScope {
        /** Caricamenti opzionali: un fallimento non cancella la schermata. */
        val propertiesJob = async { loadProperties() }
        val nativeJob = async { loadNativeStatus() }
        // The token is read before any network call. Any mutate() that runs while the requests are
        // in flight bumps generation, so this fetch then leaves the optimistic channel list alone.
        val token = generation
        try {
            val channelsJob = async { api.channels() }
            val activityJob = async { api.channelActivity(limit = PAGE) }

            val channelsEnvelope = channelsJob.await()
            val activityFetch = activityJob.await()
            activity = activityFetch.entries
            activityTotal = activityFetch.total
            // The first page has just replaced the log, so paging restarts from it.
            activityPage = 1
            hasMoreActivity = hasMoreActivity(activity.size, activityTotal, activityFetch.entries.size)
            activityLoadMoreErrorMessage = null

            refreshErrorMessage = null

            // Only channels, nextSyncInfo and state are gated by the token. Activity and
            // refreshErrorMessage above are always published.
            if (token == generation) {
                channels = channelsEnvelope.channels
                nextSyncInfo = pruneNextSync(nextSyncInfo, channels)
                state = GestLoadState.Loaded
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled scope is not reported as a load error.
            if (e is CancellationException) throw e
            /* I valori precedentemente pubblicati sopravvivono così che un
             * aggiornamento in background non distrugga la schermata. */
            if (state == GestLoadState.Loaded) {
                refreshErrorMessage = errorMessage(e, "Errore di caricamento.")
            } else {
                state = loadStateFor(e)
            }
        }
        // Awaited last so fetch, and with it refreshNow() and connect(), returns only after
        // properties and native status have settled.
        propertiesJob.await()
        nativeJob.await()
    }

    private suspend fun loadProperties() {
        try {
            properties = api.properties().properties
            propertiesLoadFailed = false
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            propertiesLoadFailed = true
        }
    }

    private suspend fun loadNativeStatus() {
        try {
            nativeStatus = nativeClient.statuses()
            nativeStatusFailed = false
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            nativeStatusFailed = true
        }
    }

    fun loadMoreActivityIfNeeded(index: Int) {
        if (!hasMoreActivity || isLoadingMoreActivity) return
        // Prefetch threshold: with 50 rows loaded, showing index 42 leaves 8 remaining and
        // triggers the next page.
        val remaining = activity.size - index
        if (remaining <= 8) loadNextActivityPage()
    }

    fun loadNextActivityPage() {
        // Blocks a second concurrent request, which would append the same page twice.
        if (!hasMoreActivity || isLoadingMoreActivity) return
        isLoadingMoreActivity = true
        activityLoadMoreErrorMessage = null
        viewModelScope.launch {
            try {
                val nextPage = activityPage + 1
                val fetch = api.channelActivity(page = nextPage, limit = PAGE)
                activity = activity + fetch.entries
                activityTotal = fetch.total
                // Advanced only after a successful fetch, so a failed page is requested again on
                // retry.
                activityPage++
                hasMoreActivity = hasMoreActivity(activity.size, activityTotal, fetch.entries.size)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                activityLoadMoreErrorMessage = errorMessage(e, "Impossibile caricare altra attività.")
            } finally {
                isLoadingMoreActivity = false
            }
        }
    }

    /**
     * Stato del collegamento di un canale.
     */
    var isConnecting by mutableStateOf(false)
        private set

    var connectErrorMessage by mutableStateOf<String?>(null)
        private set

    fun clearConnectError() { connectErrorMessage = null }

    /**
     * Collega un canale a [propertyId]. Sull'errore imposta
     * [connectErrorMessage]; sul successo ricarica i dati.
     */
    suspend fun connect(
        propertyId: String,
        platform: ChannelPlatform,
        ical: String,
        listing: String?,
    ): Boolean {
        isConnecting = true
        connectErrorMessage = null
        return try {
            api.connectChannel(propertyId, platform, ical, listing)
            // Reloads after connecting so the new channel shows up. fetch reports its own failures
            // through state or refreshErrorMessage.
            fetch()
            true
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            connectErrorMessage = errorMessage(e, "Collegamento non riuscito.")
            false
        } finally {
            isConnecting = false
        }
    }

    /** True quando il caricamento delle strutture è fallito. */
    var propertiesLoadFailed by mutableStateOf(false)
        private set

    /**
     * Esegue un'azione ottimistica su un canale con rollback al fallimento.
     */
    private fun mutate(
        channelId: String,
        failMessage: String,
        change: (ChannelDTO) -> ChannelDTO,
        call: suspend () -> Unit,
    ) {
        // An unknown id makes this a no-op: no pending id, no generation bump, no request.
        val original = channels.firstOrNull { it.id == channelId } ?: return
        pendingChannelId = channelId
        actionErrorMessage = null
        // Invalidates every fetch already in flight, so its older channel list cannot overwrite
        // the optimistic change.
        generation++
        channels = channels.map { if (it.id == channelId) change(it) else it }
        viewModelScope.launch {
            try {
                call()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // Restores only this channel, by id, so changes to other channels made meanwhile
                // survive. The whole original row comes back, not just the changed field.
                channels = channels.map { if (it.id == original.id) original else it }
                actionErrorMessage = errorMessage(e, failMessage)
            } finally {
                // A single pending id is kept. A second action started meanwhile is replaced here
                // when the first one finishes.
                pendingChannelId = null
            }
        }
    }

    /** Disconnette un canale con ripristino ottimistico al fallimento. */
    fun disconnect(id: String) = mutate(
        id, "Scollegamento non riuscito.",
        { it.copy(enabled = false) },
    ) { api.disconnectChannel(id) }

    /**
     * Richiede una sincronizzazione per [id]. Azione ottimistica: il campo
     * `lastSyncAt` si azzera immediatamente e viene ripristinato al
     * fallimento. Al successo registra le informazioni sulla prossima
     * sincronizzazione.
     */
    fun requestSync(id: String) = mutate(
        id, "Richiesta di sincronizzazione non riuscita.",
        { it.copy(lastSyncAt = null) },
    ) {
        // nextSyncInfo is written only after the request succeeds, so it needs no rollback.
        val result = api.requestChannelSync(id)
        nextSyncInfo = nextSyncInfo + (
            id to NextSyncInfo(result.nextRunAt, result.waitMinutes, result.cronPath)
        )
    }
    var nextSyncInfo by mutableStateOf<Map<String, NextSyncInfo>>(emptyMap())
        private set

    private companion object {
        /**
         * Page size for the activity log. The first page and each further page use the same limit.
         */
        const val PAGE = 50
    }
}
