/*
 * Edits the check-out time with TimeField, writing the picked value back through update as a form
 * copy with only checkOut replaced.
 */
package it.selvitro.gest.ui.listings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun SchedaCheckOutField(
    form: ListingForm,
    model: ListingEditViewModel,
) {
    val onCheckOut = remember(model, form) { { v: String -> update(model, form) { it.copy(checkOut = v) } } }
    TimeField(form.checkOut, "Check-out", onCheckOut)
}
