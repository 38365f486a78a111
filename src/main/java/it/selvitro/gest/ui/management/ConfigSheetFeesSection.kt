/*
 * Shows two labelled percent inputs, channel fee and tax withholding, each reading and writing its
 * own caller-owned string state.
 */
package it.selvitro.gest.ui.management

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.ConfigSheetFeesSection(
    channelFee: MutableState<String>,
    withholding: MutableState<String>,
) {
    // Kept as text, so a comma decimal like the placeholder's is stored exactly as typed.
    LabeledPercent(
        "Costo canale",
        channelFee.value,
        "es. 3,66",
        "management-channel-fee",
        { channelFee.value = it },
    )
    LabeledPercent(
        "Ritenuta fiscale",
        withholding.value,
        "es. 21",
        "management-withholding",
        { withholding.value = it },
    )
}
