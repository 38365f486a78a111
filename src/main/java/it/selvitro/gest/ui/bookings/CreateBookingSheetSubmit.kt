/*
 * Sends the new-booking form to the view model and closes the sheet only when creation reports
 * success.
 */
package it.selvitro.gest.ui.bookings

import androidx.compose.material3.SheetState
import kotlinx.coroutines.CoroutineScope

internal suspend fun submitBooking(
    vm: BookingsViewModel,
    form: CreateForm,
    phone: String,
    email: String,
    setSubmitting: (Boolean) -> Unit,
    scope: CoroutineScope,
    sheetState: SheetState,
    onDismiss: () -> Unit,
) {
    val body = form.body(phone, email)
    val ok = vm.createBooking(body)
    // This is reset on both outcomes, so a failed create leaves the sheet open and no longer
    // submitting.
    setSubmitting(false)
    if (ok) closeCreateSheet(scope, sheetState, onDismiss)
}
