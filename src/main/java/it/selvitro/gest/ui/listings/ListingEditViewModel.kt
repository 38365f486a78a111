/*
 * Edits one listing: fetches its detail and photos, keeps an editable draft, saves it, changes its
 * status and reorders, deletes or uploads photos. Each action sets Compose state first and then
 * calls the API in viewModelScope. Saves, status changes, moves and deletes apply their change at
 * once and put back the value captured beforehand if the call fails. The draft is diffed against
 * savedForm, a baseline set when the draft is seeded and again after each successful save. Uploads
 * pass through preparePhoto off the main thread, which decodes with EXIF orientation, downscales
 * and compresses to JPEG.
 */
package it.selvitro.gest.ui.listings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.ByteArrayOutputStream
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
 * Two failure paths: an undecodable image throws ReadPhotoException, which the upload maps to a
 * read error, while null means no quality fit under the size cap.
 */
private fun preparePhoto(context: Context, uri: Uri): ByteArray? {
    val decoded = decodeOriented(context, uri) ?: throw ReadPhotoException()
    val (tw, th) = downscaledSize(decoded.width, decoded.height)
    // Scales only when downscaledSize returns a different size; otherwise the decoded bitmap is
    // compressed as is.
    val bitmap = if (tw != decoded.width || th != decoded.height) {
        Bitmap.createScaledBitmap(decoded, tw, th, /*filter=*/ true)
    } else {
        decoded
    }

    // Cache per qualità: i tentativi ripetuti tornano i byte in cache invece di ricomprimere
    // la stessa bitmap (ogni compress è costoso).
    val cache = HashMap<Int, ByteArray>()
    // Memoised per quality, so asking twice for quality 80 compresses once and returns the same
    // array.
    fun jpeg(quality: Int): ByteArray = cache.getOrPut(quality) {
        ByteArrayOutputStream().also {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it)
        }.toByteArray()
    }
    // The chooser is given only a byte size for each quality it tries; it never sees the bytes.
    val chosenQuality = pickJpegQuality { quality -> jpeg(quality).size }
        ?: return null // non riducibile sotto il cap: rifiuto.
    // Comes from the cache if the chooser already measured this quality.
    return jpeg(chosenQuality)
}

/**
 * Decodifica applicando l’orientamento EXIF. `null` se non ci sono byte decodificabili o se la
 * decodifica fallisce.
 */
private fun decodeOriented(context: Context, uri: Uri): Bitmap? {
    // Any exception from opening, decoding or rotating becomes null, as does a missing stream.
    return runCatching {
        // On older APIs orientation is applied by hand. The software allocator keeps pixels in
        // ordinary memory for the later scale and compress.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // API 28+: ImageDecoder applica già l'orientamento EXIF (metadata).
            ImageDecoder.decodeBitmap(
                ImageDecoder.createSource(context.contentResolver, uri),
            ) { d, _, _ -> d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE }
        } else {
            // The stream is opened twice because decodeStream consumes it; the second pass reads
            // only EXIF.
            val raw = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                ?: return@runCatching null
            // An unreadable stream or a missing tag counts as normal orientation, so no rotation
            // happens.
            val orientation = context.contentResolver.openInputStream(uri)?.use { input ->
                ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL,
                )
            } ?: ExifInterface.ORIENTATION_NORMAL
            // Only the three pure rotations map to an angle; mirrored or transposed orientations
            // fall to 0 and stay as decoded.
            val degrees = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            if (degrees == 0f) {
                raw
            } else {
                // Rotating a 4000x3000 bitmap by 90 yields a 3000x4000 bitmap.
                val matrix = Matrix().apply { postRotate(degrees) }
                Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, matrix, true)
            }
        }
    }.getOrNull()
}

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
     * A null draft is never dirty; otherwise any difference from the baseline counts, by equality.
     */
    val isDirty: Boolean get() = form != null && form != savedForm

    /**
     * Makes start() run its loads only on the first call.
     */
    private var started = false

    fun start() {
        if (started) return
        started = true
        load()
        loadPhotos()
    }

    /**
     * Also used for retries, so it resets state to Loading each time.
     */
    fun load() {
        state = ListingEditState.Loading
        viewModelScope.launch {
            try {
                val dto = api.property(id)
                listing = dto
                // An existing draft is kept, so a reload refreshes listing without discarding
                // edits.
                if (form == null) {
                    val seeded = seedForm(dto)
                    form = seeded
                    savedForm = seeded
                }
                state = ListingEditState.Loaded
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // NoOrg and other API errors keep their message when present; non-API exceptions
                // get a fixed text.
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
        // Both are cleared so load() finds no draft and seeds form and baseline again.
        form = null
        savedForm = null
        load()
        loadPhotos()
    }

    fun loadPhotos() {
        viewModelScope.launch {
            isLoadingPhotos = true
            try {
                // On failure this assignment is skipped and the previous list stays on screen.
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
        // The isSaving check stops a second save while one is in flight.
        if (!listingCanSubmit(draft) || isSaving) return
        isSaving = true
        saveErrorMessage = null
        // The listing shows the draft before the server answers.
        listing = applied(draft, current)
        viewModelScope.launch {
            try {
                api.updateProperty(id, buildPatch(draft, baseline))
                // The next patch diffs against this draft. Edits made while saving leave form
                // different from it, so isDirty stays true.
                savedForm = draft
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // Restores the listing captured before the optimistic change.
                listing = current
                saveErrorMessage = (e as? ApiError)?.message ?: "Salvataggio non riuscito."
            } finally {
                isSaving = false
            }
        }
    }

    /**
     * Shows optimisticStatus(action) immediately; the listing captured before is put back if the
     * call fails.
     */
    fun setStatus(action: String) {
        val current = listing ?: return
        isChangingStatus = true
        statusErrorMessage = null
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
        // Fully qualified to call the top-level helper, not this method; a null result makes the
        // move a no-op.
        val moved = it.selvitro.gest.ui.listings.movePhoto(photos, url, to) ?: return
        photos = moved
        viewModelScope.launch {
            try {
                // Sends the whole new order as URLs, not just the moved photo.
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
        // The photo disappears at once; the full earlier list is restored if the server rejects
        // the delete.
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
        // Only one upload at a time; further picks are ignored until the flag clears.
        if (isUploadingPhoto) return
        isUploadingPhoto = true
        photoErrorMessage = null
        viewModelScope.launch {
            try {
                // Decoding and compression run on the IO dispatcher, away from the main thread.
                val bytes = withContext(Dispatchers.IO) { preparePhoto(context, uri) }
                if (bytes == null) {
                    photoErrorMessage = "Impossibile preparare la foto per l'invio."
                    // Null means even the smallest tried quality exceeded the cap; finally still
                    // clears the flag.
                    return@launch
                }
                // NO_WRAP keeps the encoded string on a single line.
                val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                val response = api.uploadPhoto(id, base64, "image/jpeg")
                val created = response.photo
                // A returned photo is merged and sorted by position; without one the list is
                // fetched again.
                if (created != null) {
                    photos = (photos + created).sortedBy { it.position }
                } else {
                    loadPhotos()
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: ReadPhotoException) {
                // Raised by preparePhoto when the image cannot be decoded at all.
                photoErrorMessage = "Impossibile leggere la foto selezionata."
            } catch (e: Exception) {
                photoErrorMessage = (e as? ApiError)?.message ?: "Caricamento foto non riuscito."
            } finally {
                isUploadingPhoto = false
            }
        }
    }
}
