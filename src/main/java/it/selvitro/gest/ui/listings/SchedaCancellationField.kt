package it.selvitro.gest.ui.listings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Lets the user pick a cancellation policy from cancellationOptions. The chosen string is stored
 * as the form's cancellationPolicy.
 */
private class SchedaCancellationField(
    private val form: ListingForm,
    private val model: ListingEditViewModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val cancellationOptions = cancellationOptions
        val cancellationPolicy = form.cancellationPolicy
        val onPolicy = remember(model, form) { { v: String -> update(model, form) { it.copy(cancellationPolicy = v) } } }
        OptionMenu(
            cancellationOptions,
            cancellationPolicy,
            "Cancellazione",
            onPolicy,
        )
    }
}
