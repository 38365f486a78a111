/*
 * Renders the VAT and email inputs of the organization-creation form, and each keystroke goes
 * straight into a MutableState owned by the caller. Focus moves forward through the form: Next on
 * the VAT field requests emailFocus, and Done on the email field calls submitCreateOrg. That call
 * receives the caller's name, VAT, email, error and submitting states, so the keyboard can submit
 * without the button. The caller must create both focus requesters, and vatFocus is attached here
 * so that an earlier field can jump into VAT.
 */
package it.selvitro.gest.ui.org

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType

import it.selvitro.gest.R
import it.selvitro.gest.ui.components.GestDivider

import kotlinx.coroutines.CoroutineScope

/**
 * Most parameters are only forwarded to submitCreateOrg. canSubmit is a plain Boolean captured at
 * composition, so Done sees the value from the latest recomposition.
 */
@Composable
internal fun ColumnScope.CreateOrgContactSection(
    vatState: MutableState<String>,
    vatFocus: FocusRequester,
    emailState: MutableState<String>,
    canSubmit: Boolean,
    focus: FocusManager,
    scope: CoroutineScope,
    nameState: MutableState<String>,
    onCreated: () -> Unit,
    failed: String,
    emailFocus: FocusRequester,
    errorState: MutableState<String?>,
    submittingState: MutableState<Boolean>,
) {
    // The VAT field has upper-case characters and no autocorrect, so typed codes are not rewritten
    // by the keyboard.
    LabeledField(
        label = stringResource(R.string.createorg_vat_label),
        value = vatState.value,
        onValueChange = { vatState.value = it },
        placeholder = stringResource(R.string.createorg_vat_placeholder),
        testTag = "create-org-vat-field",
        keyboardOptions =
            KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                autoCorrectEnabled = false,
                imeAction = ImeAction.Next,
            ),
        keyboardActions = KeyboardActions(onNext = { emailFocus.requestFocus() }),
        modifier = Modifier.focusRequester(vatFocus),
    )
    // Visual separator between the two fields, with no effect on focus order.
    GestDivider()
    // The email field uses the Email keyboard with no capitalization. Done passes canSubmit
    // through to submitCreateOrg instead of checking it here.
    LabeledField(
        label = stringResource(R.string.createorg_email_label),
        value = emailState.value,
        onValueChange = { emailState.value = it },
        placeholder = stringResource(R.string.createorg_email_placeholder),
        testTag = "create-org-email-field",
        keyboardOptions =
            KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Done,
            ),
        keyboardActions = KeyboardActions(onDone = { submitCreateOrg(canSubmit, focus, scope, errorState, submittingState, onCreated, failed, nameState, vatState, emailState) }),
        modifier = Modifier.focusRequester(emailFocus),
    )
}
