/*
 * Shows the cancellation policy as an option menu over cancellationOptions. A chosen value goes
 * through update with a form copy holding the new cancellationPolicy.
 */
package it.selvitro.gest.ui.listings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun SchedaCancellationField(
    form: ListingForm,
    model: ListingEditViewModel,
) {
    val onPolicy = remember(model, form) { { v: String -> update(model, form) { it.copy(cancellationPolicy = v) } } }
    OptionMenu(
        cancellationOptions,
        form.cancellationPolicy,
        "Cancellazione",
        onPolicy,
    )
}
