package it.selvitro.gest.ui.accounting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.gest.data.model.AccountingPropertyDTO
import it.selvitro.gest.ui.components.GestFitText
import it.selvitro.gest.ui.components.GestFormError
import it.selvitro.gest.ui.components.GestFormFooter
import it.selvitro.gest.ui.components.GestFormHeader
import it.selvitro.gest.ui.components.GestFormSection
import it.selvitro.gest.ui.components.GestFormSheet
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import kotlinx.coroutines.launch

/**
 * The flag only colours the detail line, and is ignored when the detail is null.
 */
@Composable
private fun PerfFig(
    label: String,
    value: String,
    detail: String?,
    flag: Boolean,
    modifier: Modifier,
) {
    val colors = GestTheme.colors
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(1.dp)) {
        Text(
            text = label,
            style = GestType.micro,
            color = colors.textSecondary,
            maxLines = 2,
        )
        GestFitText(text = value, style = GestType.headline, color = colors.ink, minScale = 0.6f)
        if (detail != null) {
            Text(
                text = detail,
                style = GestType.micro,
                color = if (flag) GestColor.statusPending else colors.textTertiary,
                maxLines = 2,
            )
        }
    }
}

/**
 * Le impostazioni in un foglio: la struttura, poi un blocco per canale.
 */
@Composable
private fun SettingsSheet(
    model: AccountingViewModel,
    dto: AccountingPropertyDTO,
    onClose: () -> Unit,
) {
    // Not keyed on dto, so edits in progress survive recomposition and a changed dto does not
    // reset the forms.
    val costsForm = remember { mutableStateOf(CostsForm.from(dto.costs)) }
    val rulesForm = remember {
        // If dto.rules holds two rules for one channel, associate keeps the last.
        mutableStateOf(dto.rules.associate { it.channel to RuleForm.from(it) })
    }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val uiScope = rememberCoroutineScope()

    GestFormSheet(
        title = "Condizioni",
        saveLabel = "Salva",
        canSave = !saving.value,
        isSaving = saving.value,
        onDismiss = onClose,
        onSave = {
            saving.value = true
            uiScope.launch {
                saveSettingsSheet(
                    model = model, dto = dto, onClose = onClose, costsForm = costsForm,
                    rulesForm = rulesForm, error = error, saving = saving,
                )
            }
        },
        saveTestTag = "accounting-settings-save",
        subtitle = dto.title,
    ) {
        GestFormHeader("Struttura")
        GestFormSection { costsFormFields(costsForm) }
        GestFormFooter(
            "Un campo vuoto resta «da impostare»: il conto lo segnala invece di stimarlo. " +
                "Il costo di una pulizia registrata con un importo vince su quello di struttura.",
        )

        for (channel in settingsChannels) {
            // Replaces this channel's rule in the map of all channel rules.
            fun set(updated: RuleForm) {
                // Assigns a new map instead of mutating one, so the state change is seen and the
                // sheet recomposes.
                rulesForm.value = rulesForm.value + (channel to updated)
            }
            // A channel with no saved rule shows a blank form and enters the map only once edited.
            val form = rulesForm.value[channel] ?: RuleForm()
            GestFormHeader(accountingChannelName(channel))
            GestFormSection { ruleFormFields(form) { set(it) } }
        }

        error.value?.let { GestFormError(it) }
    }
}
