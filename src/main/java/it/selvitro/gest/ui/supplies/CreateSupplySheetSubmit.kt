package it.selvitro.gest.ui.supplies

import androidx.compose.runtime.MutableState
import it.selvitro.gest.data.model.CreateSupplyBody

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
    // Name and unit are trimmed; a blank unit and an empty minimum text are sent as null.
    val created = viewModel.createItem(
        CreateSupplyBody(
            name = nameState.value.trim(),
            category = categoryState.value,
            quantity = parsedQty,
            unit = unitState.value.trim().takeIf { it.isNotEmpty() },
            minQuantity = if (minTextState.value.isEmpty()) null else supplyParseQuantity(minTextState.value),
        ),
    )
    // Cleared whether or not the create worked; the sheet closes only on success, so entered
    // values survive a failure.
    submittingState.value = false
    if (created) onDismiss()
}
