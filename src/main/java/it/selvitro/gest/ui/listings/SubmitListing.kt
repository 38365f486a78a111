/*
 * Builds a listing body from the form's current state values and asks the view model to create it.
 * Once that call returns, it clears the submitting flag. Only when an id comes back does it hide
 * the sheet and then call onDismiss and onCreated with the new id, in that order.
 */
package it.selvitro.gest.ui.listings

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun submitListing(
    viewModel: PropertiesViewModel,
    state: SheetState,
    onDismiss: () -> Unit,
    onCreated: (String) -> Unit,
    title: MutableState<String>,
    city: MutableState<String>,
    type: MutableState<String>,
    guests: MutableIntState,
    priceText: MutableState<String>,
    submitting: MutableState<Boolean>,
) {
    val body =
        createListingBody(
            title = title.value,
            city = city.value,
            type = type.value,
            guests = guests.intValue,
            priceText = priceText.value,
        )
    val id = viewModel.createListing(body)
    submitting.value = false
    // A null id means the listing was not created; the sheet stays open.
    if (id != null) {
        // The hide is awaited first, so both callbacks run after the sheet has closed.
        state.hide()
        onDismiss()
        onCreated(id)
    }
}
