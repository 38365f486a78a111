/*
 * Sends the create-supply form to the view model. createSupplySheetAction parses the quantity,
 * sets the submitting flag and launches a coroutine in the given scope. submitCreateSupply then
 * builds the request from the shared states, waits for createItem and clears the flag.
 */
package it.selvitro.gest.ui.supplies

import androidx.compose.runtime.MutableState
import it.selvitro.gest.data.model.CreateSupplyBody
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun submitCreateSupply(
    viewModel: SuppliesViewModel,
    parsedQty: Double,
    onDismiss: () -> Unit,
    nameState: MutableState<String>,
    categoryState: MutableState<String>,
    unitState: MutableState<String>,
    minTextState: MutableState<String>,
    submittingState: MutableState<Boolean>,
) {
    // Name and unit are trimmed, and a blank unit is sent as null. An empty minimum is sent as
    // null, and other text goes through supplyParseQuantity, which may also yield null.
    val created = viewModel.createItem(
        CreateSupplyBody(
            name = nameState.value.trim(),
            category = categoryState.value,
            quantity = parsedQty,
            unit = unitState.value.trim().takeIf { it.isNotEmpty() },
            minQuantity = if (minTextState.value.isEmpty()) null else supplyParseQuantity(minTextState.value),
        ),
    )
    // The flag is cleared whatever createItem returns, so a failed create re-enables the sheet,
    // and only a true result closes it.
    submittingState.value = false
    if (created) onDismiss()
}

/**
 * The sheet's create action: nothing happens while the quantity does not parse; submitting is set
 * before the launch, so a second tap cannot start a parallel create.
 */
internal fun createSupplySheetAction(
    scope: CoroutineScope,
    nameState: MutableState<String>,
    categoryState: MutableState<String>,
    viewModel: SuppliesViewModel,
    onDismiss: () -> Unit,
    quantityState: MutableState<String>,
    unitState: MutableState<String>,
    minTextState: MutableState<String>,
    submittingState: MutableState<Boolean>,
) {
    val parsedQty = supplyParseQuantity(quantityState.value) ?: return
    submittingState.value = true
    scope.launch {
        submitCreateSupply(viewModel, parsedQty, onDismiss, nameState, categoryState, unitState, minTextState, submittingState)
    }
}
