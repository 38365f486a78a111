/*
 * Builds a patch body from the sheet's values, sends it through the view model, then clears the
 * submitting flag.
 */
package it.selvitro.gest.ui.management

import androidx.compose.runtime.MutableState
import it.selvitro.gest.data.model.ManagementConfigPatchBody
import it.selvitro.gest.data.model.PropertyStatementConfigDTO

// Saves the sheet's values and closes the sheet when the save succeeds.
internal suspend fun configSheetSave(
    model: ManagementViewModel,
    cfg: PropertyStatementConfigDTO,
    fields: List<DecimalField>,
    onDismiss: () -> Unit,
    base: MutableState<String>,
    submitting: MutableState<Boolean>,
) {
    // Fields are read by position, so the list must hold at least four entries; base sits second,
    // between fields[0] and fields[1].
    val body = ManagementConfigPatchBody(
        fields[0].valueOrNull(),
        base.value,
        fields[1].valueOrNull(),
        fields[2].valueOrNull(),
        fields[3].valueOrNull(),
    )
    val ok = model.saveConfig(cfg.propertyId, body)
    // Cleared whatever the result, so the sheet can submit again after a failed save.
    submitting.value = false
    if (ok) onDismiss()
}
