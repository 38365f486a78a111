package it.selvitro.gest.ui.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.selvitro.gest.data.ApiError
import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.api.profile
import it.selvitro.gest.data.api.updateProfile
import it.selvitro.gest.data.model.ProfileDTO
import it.selvitro.gest.data.model.UpdateProfileBody
import it.selvitro.gest.ui.components.errorMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Carica il profilo e ne salva le modifiche. Dopo un salvataggio riuscito
 * applica subito il valore salvato al profilo locale.
 */
class ProfileViewModel(private val api: GestApi) : ViewModel() {

    var state: ProfileState by mutableStateOf(ProfileState.Loading)
        private set
    var profile: ProfileDTO? by mutableStateOf(null)
        private set
    var isSaving: Boolean by mutableStateOf(false)
        private set
    /** Ultimo esito dell'azione Salva (null = nessun errore mostrato),
     *  distinto dall'errore di caricamento. */
    var saveErrorMessage: String? by mutableStateOf(null)
        private set

    fun load() {
        // profile is not cleared here. It keeps the previous value until a new fetch succeeds.
        state = ProfileState.Loading
        viewModelScope.launch {
            try {
                profile = api.profile()
                state = ProfileState.Loaded
            } catch (e: CancellationException) {
                // CancellationException is an Exception, so it is rethrown first. Otherwise,
                // cancelling viewModelScope would turn into an Error state.
                throw e
            } catch (e: Exception) {
                state = when (e) {
                    is ApiError.NotFound -> ProfileState.NotFound
                    is ApiError.NoOrg -> ProfileState.NoOrg(e.message ?: "Nessuna organizzazione collegata.")
                    is ApiError.Offline -> ProfileState.Offline
                    else -> ProfileState.Error(errorMessage(e, "Errore di caricamento."))
                }
            }
        }
    }

    /**
     * Salva le modifiche di [form]. Ritorna `true` se salvato; in caso di
     * errore il messaggio resta in [saveErrorMessage] e ritorna `false`.
     */
    suspend fun save(form: ProfileForm): Boolean {
        // The same trimmed values are sent and applied locally, so the shown profile matches what
        // the server received.
        val trimmed = form.trimmed
        isSaving = true
        // This is cleared before the request so that an error from an earlier attempt is not shown
        // during or after this one.
        saveErrorMessage = null
        return try {
            api.updateProfile(
                UpdateProfileBody(
                    firstName = trimmed.firstName,
                    lastName = trimmed.lastName,
                    phone = trimmed.phone,
                    businessName = trimmed.businessName,
                ),
            )
            // Confermato: applica subito il valore salvato.
            profile = profile?.let { savedProfile(it, trimmed) }
            true
        } catch (e: CancellationException) {
            // This rethrow keeps the caller's cancellation from being reported as a save failure.
            // The finally block still clears isSaving.
            throw e
        } catch (e: Exception) {
            saveErrorMessage = errorMessage(e, "Salvataggio non riuscito.")
            false
        } finally {
            isSaving = false
        }
    }
}
