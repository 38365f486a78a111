/*
 * Chooses the submit button's content from submittingState, showing a small spinner while true and
 * the create label otherwise.
 */
package it.selvitro.gest.ui.org

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import it.selvitro.gest.R
import it.selvitro.gest.ui.components.GestPrimaryButtonLabel
import it.selvitro.gest.ui.theme.GestColor

@Composable
internal fun RowScope.CreateOrgSubmitLabel(
    submittingState: MutableState<Boolean>,
) {
    // Reading the state here swaps the content whenever the submitting flag changes.
    if (submittingState.value) {
        // The 18dp spinner with a 2dp stroke is drawn in textOnNavy.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = GestColor.textOnNavy,
            strokeWidth = 2.dp,
        )
    } else {
        // The label text comes from the noorg_create string resource.
        GestPrimaryButtonLabel(text = stringResource(R.string.noorg_create))
    }
}
