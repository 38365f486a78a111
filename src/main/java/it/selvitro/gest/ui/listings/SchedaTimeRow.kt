/*
 * Lays out the check-in window as two time fields separated by a dash. Each edit goes through
 * update with the form copied and only its own bound replaced.
 */
package it.selvitro.gest.ui.listings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import it.selvitro.gest.ui.theme.GestColors
import it.selvitro.gest.ui.theme.GestType

@Composable
internal fun SchedaTimeRow(
    form: ListingForm,
    model: ListingEditViewModel,
    colors: GestColors,
) {
    // Keyed on form, so each copy starts from the form currently shown rather than one captured
    // earlier.
    val onCheckInStart = remember(model, form) { { v: String -> update(model, form) { it.copy(checkInStart = v) } } }
    TimeField(form.checkInStart, "Dalle", onCheckInStart)
    // Emits its three siblings into the caller's layout with no container of its own.
    Text("–", color = colors.textSecondary, style = GestType.body)
    val onCheckInEnd = remember(model, form) { { v: String -> update(model, form) { it.copy(checkInEnd = v) } } }
    TimeField(form.checkInEnd, "Entro", onCheckInEnd)
}
