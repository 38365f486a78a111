package it.selvitro.gest.ui.listings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import it.selvitro.gest.ui.theme.GestColors
import it.selvitro.gest.ui.theme.GestType

/**
 * Check-in window: a start and an end time field separated by a dash. Each edit writes one changed
 * field through update.
 */
@Composable
internal fun SchedaTimeRow(
    form: ListingForm,
    model: ListingEditViewModel,
    colors: GestColors,
) {
    val checkInStart = form.checkInStart
    // Keyed on form as well as model, because the callback captures form and must be rebuilt
    // when it changes.
    val onCheckInStart = remember(model, form) { { v: String -> update(model, form) { it.copy(checkInStart = v) } } }
    TimeField(checkInStart, "Dalle", onCheckInStart)
    val body = GestType.body
    Text("–", color = colors.textSecondary, style = body)
    val checkInEnd = form.checkInEnd
    val onCheckInEnd = remember(model, form) { { v: String -> update(model, form) { it.copy(checkInEnd = v) } } }
    TimeField(checkInEnd, "Entro", onCheckInEnd)
}
