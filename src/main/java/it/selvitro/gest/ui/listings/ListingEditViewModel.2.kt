package it.selvitro.gest.ui.listings

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.selvitro.gest.data.ApiError
import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.api.deletePhoto
import it.selvitro.gest.data.api.photos
import it.selvitro.gest.data.api.property
import it.selvitro.gest.data.api.reorderPhotos
import it.selvitro.gest.data.api.setPropertyStatus
import it.selvitro.gest.data.api.updateProperty
import it.selvitro.gest.data.api.uploadPhoto
import it.selvitro.gest.data.model.ListingDetailDTO
import it.selvitro.gest.data.model.PhotoDTO
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State + API glue for editing a listing: detail, editable form, photos and status.
 */
class ListingEditViewModel(
    private val api: GestApi,
    private val id: String,
) : ViewModel() {

    var state: ListingEditState by mutableStateOf(ListingEditState.Loading)
        private set

    /** Loaded listing, patched optimistically on save and status changes. */
    var listing: ListingDetailDTO? by mutableStateOf(null)
        private set

    /** The editable draft. */
    var form: ListingForm? by mutableStateOf(null)

    /** Baseline the form is diffed against on save. */
    var savedForm: ListingForm? by mutableStateOf(null)
        private set

    var photos: List<PhotoDTO> by mutableStateOf(emptyList())
        private set
    var isLoadingPhotos: Boolean by mutableStateOf(false)
        private set
    var isUploadingPhoto: Boolean by mutableStateOf(false)
        private set
    var photoErrorMessage: String? by mutableStateOf(null)

    var isSaving: Boolean by mutableStateOf(false)
        private set
    var saveErrorMessage: String? by mutableStateOf(null)
        private set
    var isChangingStatus: Boolean by mutableStateOf(false)
        private set
    var statusErrorMessage: String? by mutableStateOf(null)
        private set

    /**
     * A missing form is never dirty; otherwise it is dirty whenever the draft differs from the
     * baseline by equality.
     */
    val isDirty: Boolean get() = form != null && form != savedForm

    private var started = false

    fun start() {
        // Later calls do nothing, so calling start again does not trigger another fetch.
        if (started) return
        started = true
        load()
        loadPhotos()
    }

    fun load() {
        state = ListingEditState.Loading
        viewModelScope.launch {
            try {
                val dto = api.property(id)
                listing = dto
                // Seed only when there is no draft, so a later reload never overwrites edits in
                // progress; reloadAfterImport clears the draft first to force reseeding.
                if (form == null) {
                    val seeded = seedForm(dto)
                    form = seeded
                    savedForm = seeded
                }
                state = ListingEditState.Loaded
            } catch (ce: CancellationException) {
                // Cancellation must propagate, otherwise the generic catch below would swallow it
                // and report a cancelled load as an error.
                throw ce
            } catch (e: Exception) {
                state = when (e) {
                    is ApiError.NotFound -> ListingEditState.NotFound
                    is ApiError.NoOrg ->
                        ListingEditState.NoOrg(e.message ?: "Nessuna organizzazione collegata.")
                    is ApiError.Offline -> ListingEditState.Offline
                    else -> ListingEditState.Error((e as? ApiError)?.message ?: "Errore di caricamento.")
                }
            }
        }
    }

    /** Drops the draft and re-fetches listing and photos, so the form is seeded anew. */
    fun reloadAfterImport() {
        form = null
        savedForm = null
        load()
        loadPhotos()
    }

    fun loadPhotos() {
        viewModelScope.launch {
            isLoadingPhotos = true
            try {
                // Photos are kept sorted by position.
                photos = api.photos(id).photos.sortedBy { it.position }
                photoErrorMessage = null
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                photoErrorMessage = (e as? ApiError)?.message ?: "Impossibile caricare le foto."
            } finally {
                isLoadingPhotos = false
            }
        }
    }

    /**
     * Persists the draft as a PATCH built against the saved baseline. [listing]
     * is patched optimistically and restored on failure; on success the draft
     * becomes the new baseline. The draft itself is left intact either way.
     */
    fun save() {
        val draft = form ?: return
        val baseline = savedForm ?: return
        val current = listing ?: return
        // One save at a time; an invalid draft is never sent.
        if (!listingCanSubmit(draft) || isSaving) return
        isSaving = true
        saveErrorMessage = null
        // Optimistic patch; current is the snapshot restored if the request fails.
        listing = draft.applied(current)
        viewModelScope.launch {
            try {
                api.updateProperty(id, draft.buildPatch(baseline))
                // The sent draft becomes the baseline, so isDirty turns false unless the form was
                // edited while saving.
                savedForm = draft
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                listing = current
                saveErrorMessage = (e as? ApiError)?.message ?: "Salvataggio non riuscito."
            } finally {
                isSaving = false
            }
        }
    }

    fun setStatus(action: String) {
        val current = listing ?: return
        isChangingStatus = true
        statusErrorMessage = null
        // The status change is shown at once and reverted to current if the request fails.
        listing = current.copy(status = optimisticStatus(action))
        viewModelScope.launch {
            try {
                api.setPropertyStatus(id, action)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                listing = current
                statusErrorMessage = (e as? ApiError)?.message ?: "Operazione non riuscita."
            } finally {
                isChangingStatus = false
            }
        }
    }

    fun movePhoto(url: String, to: Int) {
        val previous = photos
        // Qualified to reach the top-level helper rather than this member of the same name. A null
        // result means no move, so nothing is sent.
        val moved = it.selvitro.gest.ui.listings.movePhoto(photos, url, to) ?: return
        photos = moved
        viewModelScope.launch {
            try {
                // The server receives the complete new order as a list of URLs.
                api.reorderPhotos(id, moved.map { it.url })
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // Optimistic move failed on the server — restore + report.
                photos = previous
                photoErrorMessage = (e as? ApiError)?.message ?: "Riordino non riuscito."
            }
        }
    }

    fun deletePhoto(url: String) {
        val previous = photos
        photos = removePhoto(photos, url)
        viewModelScope.launch {
            try {
                api.deletePhoto(id, url)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                photos = previous
                photoErrorMessage = (e as? ApiError)?.message ?: "Eliminazione non riuscita."
            }
        }
    }

    fun uploadPhoto(context: Context, uri: Uri) {
        // Only one upload may run at a time.
        if (isUploadingPhoto) return
        isUploadingPhoto = true
        photoErrorMessage = null
        viewModelScope.launch {
            try {
                // Reading and preparing the image runs off the main thread; null means it could
                // not be prepared.
                val bytes = withContext(Dispatchers.IO) { preparePhoto(context, uri) }
                if (bytes == null) {
                    photoErrorMessage = "Impossibile preparare la foto per l'invio."
                    return@launch
                }
                // NO_WRAP keeps the payload on one line, with no inserted line breaks.
                val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                val response = api.uploadPhoto(id, base64, "image/jpeg")
                val created = response.photo
                if (created != null) {
                    // Keep the list ordered by position after adding the photo returned by the
                    // server; without it, reload the whole list.
                    photos = (photos + created).sortedBy { it.position }
                } else {
                    loadPhotos()
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: ReadPhotoException) {
                photoErrorMessage = "Impossibile leggere la foto selezionata."
            } catch (e: Exception) {
                photoErrorMessage = (e as? ApiError)?.message ?: "Caricamento foto non riuscito."
            } finally {
                isUploadingPhoto = false
            }
        }
    }
}
