/*
 * Renders the organization name field with an explanatory note under it, forming the first step of
 * the form's focus chain. Each edit is written into nameState, and Next requests vatFocus, which
 * CreateOrgContactSection attaches to the VAT field. The note takes its color from the GestColors
 * passed in.
 */
package it.selvitro.gest.ui.org

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization

import it.selvitro.gest.R
import it.selvitro.gest.ui.theme.GestColors
import it.selvitro.gest.ui.theme.GestType

@Composable
internal fun ColumnScope.CreateOrgNameSection(
    nameState: MutableState<String>,
    colors: GestColors,
    vatFocus: FocusRequester,
) {
    // Words capitalization upper-cases each word's first letter. There is no focus requester here,
    // so nothing can move focus back into this field.
    LabeledField(
        label = stringResource(R.string.createorg_name_label),
        value = nameState.value,
        onValueChange = { nameState.value = it },
        placeholder = stringResource(R.string.createorg_name_placeholder),
        testTag = "create-org-name-field",
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Next),
        keyboardActions = KeyboardActions(onNext = { vatFocus.requestFocus() }),
    )
    // The note is static text from resources and never reads nameState.
    Text(
        text = stringResource(R.string.createorg_name_note),
        style = GestType.caption,
        color = colors.textTertiary,
    )
}
