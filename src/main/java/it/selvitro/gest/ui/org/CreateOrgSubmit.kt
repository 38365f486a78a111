/*
 * Creates an organization from the sheet's fields in a coroutine, driving a shared submitting flag
 * and error message, and calls onCreated only after the request returns.
 */
package it.selvitro.gest.ui.org

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.data.api.createOrg
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Creates the organization from the sheet's fields, as the sheet's own submit does: blank name or
 * a create in flight ([canSubmit] false) does nothing; a failure shows its message, or [failed].
 */
internal fun submitCreateOrg(
    canSubmit: Boolean,
    focus: FocusManager,
    scope: CoroutineScope,
    errorState: MutableState<String?>,
    submittingState: MutableState<Boolean>,
    onCreated: () -> Unit,
    failed: String,
    nameState: MutableState<String>,
    vatState: MutableState<String>,
    emailState: MutableState<String>,
) {
    // Returning before any state change leaves the current error and submission untouched.
    if (!canSubmit) return
    focus.clearFocus()
    errorState.value = null
    submittingState.value = true
    scope.launch {
        try {
            GestAppGraph.api.createOrg(
                name = nameState.value.trim(),
                vatNumber = optionalTrimmed(vatState.value),
                contactEmail = optionalTrimmed(emailState.value),
            )
            // Reset before onCreated, so the flag is already false when the callback runs.
            submittingState.value = false
            onCreated()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An exception without a message shows the caller's failed text instead.
            errorState.value = e.message ?: failed
            submittingState.value = false
        }
    }
}
