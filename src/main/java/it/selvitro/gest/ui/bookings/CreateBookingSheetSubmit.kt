package it.selvitro.gest.ui.bookings

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CreateBookingSheetSubmit(
    private val vm: BookingsViewModel,
    private val form: CreateForm,
    private val phone: MutableState<String>,
    private val email: MutableState<String>,
    private val submitting: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val sheetState: SheetState,
    private val onDismiss: () -> Unit,
) {
    suspend operator fun invoke() {
        val body = form.body(phone.value, email.value)
        val ok = vm.createBooking(body)
        // This is reset before the result is checked, so a failed create also clears it; the sheet
        // closes only when createBooking returns true.
        submitting.value = false
        if (ok) closeCreateBookingSheet(scope, sheetState, onDismiss)
    }
}
