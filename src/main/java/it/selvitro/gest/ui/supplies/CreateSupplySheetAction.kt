/*
 * Wraps the create-supply action as a function object. The class keeps the sheet's scope, view
 * model, dismiss callback and form states, and each invoke forwards them unchanged to
 * createSupplySheetAction, so the whole action can be passed wherever a () -> Unit is expected.
 */
package it.selvitro.gest.ui.supplies

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class CreateSupplySheetAction(
    val scope: CoroutineScope,
    val nameState: MutableState<String>,
    val categoryState: MutableState<String>,
    val viewModel: SuppliesViewModel,
    val onDismiss: () -> Unit,
    val quantityState: MutableState<String>,
    val unitState: MutableState<String>,
    val minTextState: MutableState<String>,
    val submittingState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The text states are read when invoke runs, not when the object is built.
     */
    override fun invoke() = createSupplySheetAction(
        scope = scope,
        nameState = nameState,
        categoryState = categoryState,
        viewModel = viewModel,
        onDismiss = onDismiss,
        quantityState = quantityState,
        unitState = unitState,
        minTextState = minTextState,
        submittingState = submittingState,
    )
}
