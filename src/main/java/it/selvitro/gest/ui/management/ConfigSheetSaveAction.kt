package it.selvitro.gest.ui.management

import androidx.compose.runtime.MutableState
import it.selvitro.gest.data.model.PropertyStatementConfigDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Save action of the config sheet: marks the sheet as submitting and saves in the given scope.
internal fun configSheetSaveAction(
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    model: ManagementViewModel,
    cfg: PropertyStatementConfigDTO,
    fields: List<DecimalField>,
    onDismiss: () -> Unit,
    base: MutableState<String>,
): () -> Unit = {
    submitting.value = true
    scope.launch { configSheetSave(model, cfg, fields, onDismiss, base, submitting) }
}
