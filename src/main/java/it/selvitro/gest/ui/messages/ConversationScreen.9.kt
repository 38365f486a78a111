package it.selvitro.gest.ui.messages

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import it.selvitro.gest.data.ApiError
import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.api.otaThread
import it.selvitro.gest.data.model.OtaThreadDTO
import it.selvitro.gest.ui.theme.GestColors
import java.util.concurrent.CancellationException

// Loads the OTA thread into [thread]; the thread's own error (or the API error message)
// goes into [error].
private suspend fun loadThread(
    api: GestApi,
    spaceId: String,
    thread: MutableState<OtaThreadDTO?>,
    error: MutableState<String?>,
) {
    try {
        thread.value = api.otaThread(spaceId)
        // A null error here clears any message left from an earlier failed load.
        error.value = thread.value?.error
    } catch (e: CancellationException) {
        // Rethrow cancellation so the generic catch below never swallows it and the coroutine
        // stops.
        throw e
    } catch (e: Exception) {
        error.value = (e as? ApiError)?.message ?: "Conversazione non disponibile."
    }
}

private fun LazyListScope.otaThreadItems(
    messages: List<OtaThreadDTO.Message>,
    threadError: String?,
    thread: OtaThreadDTO?,
    GC: GestColors,
) {
    if (threadError != null) item { OtaThreadErrorBanner(threadError) }
    // The empty notice shows only when there is no error and no thread.
    if (threadError == null && thread == null) item { OtaThreadEmptyNotice(GC) }
    // Message ids must be unique; Compose rejects duplicate keys.
    items(messages, key = { it.id }) { message -> OtaThreadMessageRow(message, GC) }
}
