package it.selvitro.gest.ui.listings.importer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.selvitro.gest.data.ApiError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Guidato da ListingImport, non contiene logica di dominio: orchestra solo i tre
 *  passi (POST preview, eventuale lettura da dispositivo, POST apply). */
internal class ListingImportViewModel(
    private val transport: ImportTransport,
    /** null = sto creando un annuncio nuovo. */
    initialPropertyId: String?,
    private val extractors: ExtractorSource = HttpExtractorSource(),
) : ViewModel() {
    var propertyId by mutableStateOf(initialPropertyId)
        private set

    /** true = l'utente sta creando un annuncio nuovo da questa lettura — non ha
     *  ancora una proprietà sua. */
    val isNew: Boolean get() = propertyId == null

    private var started = false

    /**
     * A new listing starts by asking for a link. An existing one shows Loading until start() runs
     * the first preview.
     */
    var phase by mutableStateOf<ImportPhase>(
        if (initialPropertyId == null) ImportPhase.AskLink(null) else ImportPhase.Loading
    )
        private set

    var link by mutableStateOf("")
    var preview by mutableStateOf<ImportPreview?>(null)
        private set

    var choices by mutableStateOf<Map<String, FieldChoice>>(emptyMap())
        private set

    var photos by mutableStateOf<Set<String>>(emptySet())
        private set

    var error by mutableStateOf<String?>(null)
        private set

    var duplicateCinMessage by mutableStateOf<String?>(null)
        private set

    /** Ultimo URL richiesto, riusato quando la lettura dal dispositivo è terminata. */
    private var lastUrl: String? = null

    val plan: ListingImport.ApplyPlan? get() = preview?.let { ListingImport.plan(it, choices, photos) }

    val canApply: Boolean
        get() {
            // Apply needs the Preview phase, a non-empty plan and a title from the preview or the
            // chosen fields.
            val p = preview ?: return false
            val current = plan ?: return false
            return phase == ImportPhase.Preview && !current.isEmpty && !ListingImport.missingTitle(p, current)
        }

    /** Con una proprietà esistente avvia subito la lettura, senza chiedere un link.
     *  Idempotente: chiamarlo piu' volte non avvia due letture. */
    fun start() {
        // Recomposition or repeated callers may invoke start() several times. Only the first call
        // does anything.
        if (started) return
        started = true
        if (propertyId != null) {
            load(url = null)
        }
    }

    /** Prima chiamata: anteprima. */
    fun load(url: String?, payload: DevicePayload? = null) {
        error = null
        // Saved before the coroutine starts so deviceReadDone re-sends the same URL, which may be
        // null for an existing property.
        lastUrl = url
        phase = ImportPhase.Loading
        viewModelScope.launch {
            val response = call { transport.post(PREVIEW, ListingImport.previewBody(propertyId, url, payload), ListingImport.PREVIEW_TIMEOUT_S) }
                ?: return@launch

            when (val outcome = ListingImport.previewOutcome(response.first, response.second) ?: return@launch) {
                is ImportOutcome.Ok -> {
                    val p = outcome.value
                    preview = p
                    link = p.source.url
                    // Every new preview resets choices and photos to their defaults, so earlier
                    // picks are discarded.
                    choices = p.fields.associate { it.key to ListingImport.defaultChoice(it) }
                    photos = ListingImport.defaultPhotos(p)
                    phase = ImportPhase.Preview
                }
                is ImportOutcome.NeedsLink -> phase = ImportPhase.AskLink(outcome.message)
                is ImportOutcome.NeedsDeviceRead -> {
                    // Se abbiamo gia' appena riletto dal dispositivo e il server chiede di nuovo,
                    // non riproviamo a raccogliere — altrimenti il ciclo sarebbe infinito.
                    if (payload != null) {
                        fail("Non sono riuscito a leggere la pagina, riprova.", url)
                        return@launch
                    }
                    extractors.fetch(outcome.request.platform)
                        .onSuccess { extractor -> phase = ImportPhase.DeviceRead(outcome.request.readUrl, extractor) }
                        .onFailure { fail("Non riesco a preparare la lettura di Booking.com. Riprova tra un minuto.", url) }
                }
                is ImportOutcome.SameCinConflict -> fail(outcome.message, url)
                is ImportOutcome.Failed -> fail(outcome.message, url)
            }
        }
    }

    /** Lettura dal dispositivo finita: rilancia l'anteprima sull'ultimo URL con il
     *  payload letto. */
    fun deviceReadDone(payload: DevicePayload) {
        // A late read result that arrives after a cancel, or after a new load, is ignored instead
        // of starting a second preview.
        if (phase !is ImportPhase.DeviceRead) return
        load(lastUrl, payload)
    }

    fun cancelDeviceRead() {
        if (phase !is ImportPhase.DeviceRead) return
        // Cancelling returns to the last preview if there is one, otherwise to the link prompt.
        phase = if (preview != null) ImportPhase.Preview else ImportPhase.AskLink(null)
    }

    fun submitLink() {
        val url = link.trim()
        if (url.isEmpty()) return
        load(url)
    }

    /** Sceglie quale URL tra quelli trovati importare come sorgente canonica. */
    fun useSource(url: String) {
        // Picking the source that is already shown is a no-op, so it causes no refetch.
        if (url == preview?.source?.url) return
        load(url)
    }

    /** Riapri l'appartamento CIN esistente invece di creare un duplicato. */
    fun switchToSameCin() {
        val p = preview ?: return
        val cin = p.sameCin ?: return
        // From here on isNew is false, and the preview and apply bodies target the existing
        // property.
        propertyId = cin.propertyId
        load(p.source.url)
    }

    fun setChoice(key: String, choice: FieldChoice) {
        // Replaces the whole map so that Compose state observers see the change.
        choices = choices + (key to choice)
    }

    fun togglePhoto(url: String) {
        val p = preview ?: return
        val photo = p.photos.orEmpty().firstOrNull { it.url == url } ?: return
        // Photos already imported can never be toggled, and selectAllPhotos never adds them.
        if (photo.alreadyImported) return
        photos = if (url in photos) photos - url else photos + url
    }

    fun selectAllPhotos(all: Boolean) {
        val p = preview ?: return
        photos = if (all) p.photos.orEmpty().filter { !it.alreadyImported }.map { it.url }.toSet() else emptySet()
    }

    /** Seconda chiamata: applica il piano scelto. */
    fun apply(allowDuplicateCin: Boolean = false) {
        val p = preview ?: return
        val current = plan ?: return
        // The "save anyway" re-send after a SameCinConflict skips the canApply gate. A normal
        // apply needs canApply.
        if (!allowDuplicateCin && !canApply) return

        error = null
        duplicateCinMessage = null
        phase = ImportPhase.Applying
        viewModelScope.launch {
            val response = call {
                transport.post(
                    APPLY,
                    ListingImport.applyBody(propertyId, p.source, current, allowDuplicateCin),
                    ListingImport.APPLY_TIMEOUT_S,
                )
            } ?: return@launch

            when (val outcome = ListingImport.applyOutcome(response.first, response.second) ?: return@launch) {
                is ImportOutcome.Ok -> phase = ImportPhase.Done(outcome.value)
                is ImportOutcome.SameCinConflict -> {
                    // Anteprima e piano restano intatti: la conferma "salva lo stesso"
                    // può reinviare con allowDuplicateCin.
                    duplicateCinMessage = outcome.message
                    phase = ImportPhase.Preview
                }
                is ImportOutcome.NeedsLink -> {
                    error = outcome.message
                    phase = ImportPhase.Preview
                }
                is ImportOutcome.NeedsDeviceRead -> {
                    error = "Non riesco a leggere l'annuncio in questo momento. Riprova tra un minuto."
                    phase = ImportPhase.Preview
                }
                is ImportOutcome.Failed -> {
                    error = outcome.message
                    phase = ImportPhase.Preview
                }
            }
        }
    }

    fun dismissDuplicateCin() {
        duplicateCinMessage = null
    }

    private fun fail(message: String, url: String?) {
        error = message
        phase = if (preview != null) ImportPhase.Preview else ImportPhase.AskLink(null)
    }

    /** Un'eccezione diventa un messaggio in pagina invece di interrompere il flusso;
     *  la cancellazione della coroutine viene rilanciata. */
    private suspend fun call(block: suspend () -> Pair<Int, String>): Pair<Int, String>? = try {
        block()
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Exception) {
        // An ApiError's own message is shown. Any other exception gets the generic message.
        val message = (e as? ApiError)?.message ?: "Non riesco a leggere l'annuncio in questo momento. Riprova tra un minuto."
        // A failed apply goes back to Preview with the preview and plan kept, so the user can
        // retry. Any other failure goes through fail().
        if (phase == ImportPhase.Applying) {
            error = message
            phase = ImportPhase.Preview
        } else {
            fail(message, null)
        }
        null
    }

    companion object {
        internal const val PREVIEW = "api/host-app/listing-import/preview"
        internal const val APPLY = "api/host-app/listing-import/apply"
    }
}
