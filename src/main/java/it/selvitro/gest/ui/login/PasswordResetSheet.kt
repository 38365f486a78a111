/*
 * Shows a full-height bottom sheet where the user asks for a password-recovery email. The
 * composable keeps four remembered states: the email text, an in-flight flag, a success flag and
 * an optional error message. On every recomposition these feed resetCanSend, which gates the Send
 * action. Tapping Send sets the in-flight flag, clears any old error and launches a coroutine that
 * calls the auth store with the trimmed email. Success sets the success flag and failure stores a
 * localized message; either way the in-flight flag is then cleared. FormRow wraps the field and
 * the result rows in a shared rounded, raised background.
 */
package it.selvitro.gest.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.R
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import kotlinx.coroutines.launch

/**
 * Sheet "Forgot password": a single email field and a Send action that asks the auth
 * store to send a password-recovery email. Send is disabled until [resetCanSend]
 * allows it. On success a confirmation row is shown below the form.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PasswordResetSheet(
    initialEmail: String,
    onDismiss: () -> Unit,
) {
    val colors = GestTheme.colors
    val scope = rememberCoroutineScope()
    // skipPartiallyExpanded = true makes the sheet open straight to full height, with no
    // half-height stop in between.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // initialEmail only seeds the state on first composition; remember has no key, so a later
    // change to the parameter does not replace what the user typed.
    var email by remember { mutableStateOf(initialEmail) }
    var sending by remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // The string is resolved here in composable scope because the onFailure lambda runs inside a
    // coroutine, where stringResource cannot be called.
    val failedMessage = stringResource(R.string.reset_failed)

    // This is recomputed on every recomposition from the current state, and it drives both the
    // Send colour and its enabled flag.
    val canSend = resetCanSend(email, sending, sent)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colors.background,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.94f)
                .imePadding(),
        ) {
            // Top bar: Cancel/Done, title, Send.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = GestSpacing.xl, vertical = 14.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The label changes to Done after a successful send, but both labels call the same
                // onDismiss.
                Text(
                    text = stringResource(if (sent) R.string.action_done else R.string.action_cancel),
                    color = colors.signatureText,
                    style = GestType.system(17.0),
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onDismiss,
                        ),
                )
                Text(
                    text = stringResource(R.string.reset_title),
                    color = colors.textPrimary,
                    style = GestType.system(17.0, weight = FontWeight.SemiBold),
                    modifier = Modifier.align(Alignment.Center),
                )
                // While a request is in flight the label switches to the sending text, and it
                // turns tertiary-coloured whenever canSend is false.
                Text(
                    text = stringResource(if (sending) R.string.reset_sending else R.string.reset_send),
                    color = if (canSend) colors.signature else colors.textTertiary,
                    style = GestType.system(17.0, weight = FontWeight.SemiBold),
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            enabled = canSend,
                        ) {
                            // This re-checks the canSend value captured when this lambda was
                            // built, the same value passed to enabled.
                            if (!canSend) return@clickable
                            // Setting sending before the launch means the next recomposition
                            // already passes sending = true into resetCanSend.
                            sending = true
                            errorMessage = null
                            // The scope comes from rememberCoroutineScope, so it is cancelled if
                            // the sheet leaves composition before the call returns.
                            scope.launch {
                                runCatching {
                                    GestAppGraph.auth.recoverPassword(email.trim())
                                }.onSuccess {
                                    sent = true
                                }.onFailure {
                                    errorMessage = failedMessage
                                }
                                // This runs after either outcome, so the Send label leaves the
                                // sending state whether the call succeeded or failed.
                                sending = false
                            }
                        }
                        .testTag("reset-send"),
                )
            }

            Column(
                modifier = Modifier.padding(horizontal = GestSpacing.xl, vertical = GestSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
            ) {
                Text(
                    text = stringResource(R.string.reset_header),
                    color = colors.textSecondary,
                    style = GestType.footnote,
                    modifier = Modifier.padding(horizontal = GestSpacing.xl),
                )

                FormRow {
                    // Each keystroke writes straight into email, which recomputes canSend on the
                    // next recomposition.
                    TextField(
                        value = email,
                        onValueChange = { email = it },
                        placeholder = {
                            Text(
                                stringResource(R.string.auth_email_placeholder),
                                color = colors.textSecondary,
                            )
                        },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Email,
                            autoCorrectEnabled = false,
                        ),
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("reset-email"),
                    )
                }
                Text(
                    text = stringResource(R.string.reset_footer),
                    color = colors.textSecondary,
                    style = GestType.footnote,
                    modifier = Modifier.padding(horizontal = GestSpacing.xl),
                )

                // sent is never reset inside this sheet, so once shown the confirmation stays
                // until the sheet is dismissed.
                if (sent) {
                    // Confirmation shown once the recovery email has been sent.
                    FormRow(modifier = Modifier.padding(top = GestSpacing.lg).testTag("reset-sent")) {
                        Text(
                            text = stringResource(R.string.reset_sent),
                            color = GestTheme.colors.textPrimary,
                            style = GestType.body,
                        )
                    }
                }
                // The error row stays visible until the next Send tap clears errorMessage.
                errorMessage?.let { message ->
                    FormRow(modifier = Modifier.padding(top = GestSpacing.lg)) {
                        Text(
                            text = message,
                            color = if (GestTheme.colors.textPrimary == Color(0xFF000000)) Color(0xFFB91C1C) else Color(0xFFF87171),
                            style = GestType.footnote,
                        )
                    }
                }
            }
        }
    }

}

/** A rounded, raised container for a single form row. */
@Composable
private fun FormRow(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The 44 dp minimum keeps rows the same height even when their content is shorter. Because
    // background comes before padding, the rounded fill covers the padded area as well.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 44.dp)
            .background(GestTheme.colors.surfaceRaised, RoundedCornerShape(10.dp))
            .padding(horizontal = GestSpacing.xl, vertical = 11.dp),
        contentAlignment = Alignment.CenterStart,
    ) { content() }
}
