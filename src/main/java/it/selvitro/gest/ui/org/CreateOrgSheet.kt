/*
 * Renders a modal bottom sheet that gathers an organization name plus an optional VAT number and
 * billing email, then sends them to the API's createOrg call from a composition-scoped coroutine.
 * The text fields live in saveable state, while the submitting flag and the error message live in
 * plain remembered state; all of them drive recomposition. The submitting flag gates everything at
 * once: the submit guard, the button's enabled state and label, the Cancel text, the scrim and
 * back dismissal through onDismissRequest, and swipe-to-hide through the sheet state's
 * confirmValueChange. Small private composables draw the header and cards, and LabeledField
 * supplies each bare text input with its label and placeholder.
 */
package it.selvitro.gest.ui.org

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.R
import it.selvitro.gest.data.api.createOrg
import it.selvitro.gest.ui.components.GestDivider
import it.selvitro.gest.ui.components.GestKickerLabel
import it.selvitro.gest.ui.components.GestPrimaryButton
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestDepth

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Stateless logic for the "Create Org" sheet's submit enablement: the org name
 * must be non-blank and no create may be in flight.
 */
internal fun createOrgCanSubmit(name: String, isSubmitting: Boolean): Boolean =
    name.trim().isNotEmpty() && !isSubmitting

/** Normalizes an optional text field: blank → null, otherwise trimmed. */
internal fun optionalTrimmed(value: String): String? = value.trim().ifEmpty { null }

/**
 * The "Create organization" modal. Collects the required org name and the
 * optional VAT number / billing email, then creates the org; on success it
 * reports up through [onCreated].
 */
@Composable
fun CreateOrgSheet(
    onDismiss: () -> Unit,
    onCreated: () -> Unit,
) {
    // Resolved once per composition, so every child in this function reads the same theme palette.
    val colors = GestTheme.colors
    // Coroutines launched here are cancelled when the sheet leaves composition, which is why
    // submit() rethrows CancellationException.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current

    // Saveable state keeps the typed values across configuration changes. The submitting flag and
    // error below use plain remember, so they reset to false and null after recreation.
    var name by rememberSaveable { mutableStateOf("") }
    var vatNumber by rememberSaveable { mutableStateOf("") }
    var billingEmail by rememberSaveable { mutableStateOf("") }
    var isSubmitting by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // The latest submitting flag, re-read inside `confirmValueChange` so a swipe that
    // would dismiss the sheet while a create is in flight is rejected (see below).
    val isSubmittingState = rememberUpdatedState(isSubmitting)
    // skipPartiallyExpanded makes the sheet open straight to full height rather than stopping at a
    // half-expanded state.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { target ->
            // Allow every transition except hiding (a destructive dismiss) while
            // submitting — a swipe-down passes through `Hidden`.
            target != SheetValue.Hidden || !isSubmittingState.value
        },
    )

    // Recomputed on every recomposition. For example, a name of "  " with isSubmitting false gives
    // false, because trimming leaves an empty string.
    val canSubmit = createOrgCanSubmit(name, isSubmitting)

    // Resolved here in composition because stringResource is composable and cannot be called from
    // inside the coroutine in submit().
    val failedMessage = stringResource(R.string.createorg_failed)

    // These requesters chain keyboard focus from name to VAT to email through each field's Next
    // action.
    val vatFocus = remember { FocusRequester() }
    val emailFocus = remember { FocusRequester() }

    // A local function that closes over this composition's state and canSubmit. Both the submit
    // button and the email field's Done action call it.
    fun submit() {
        // This guard is what blocks a second request or a blank name when submit() is reached
        // through the email field's Done key, since that path ignores the button's enabled flag.
        if (!canSubmit) return
        // Focus is dropped before the request so that no field is left focused while the sheet
        // shows the submitting state.
        focusManager.clearFocus()
        // Any earlier failure message is cleared, so the error text animates out as soon as a
        // retry starts.
        errorMessage = null
        isSubmitting = true
        scope.launch {
            try {
                // The name is trimmed, and the optional fields go through optionalTrimmed. For
                // example, a VAT of " IT01 " is sent as "IT01", and an email of "   " is sent as
                // null.
                GestAppGraph.api.createOrg(
                    name = name.trim(),
                    vatNumber = optionalTrimmed(vatNumber),
                    contactEmail = optionalTrimmed(billingEmail),
                )
                // Clear submitting before closing so the sheet can dismiss.
                isSubmitting = false
                // This callback is the only success signal; the sheet never calls onDismiss on its
                // own after a create.
                onCreated()
            } catch (e: CancellationException) {
                // Without this rethrow, the generic catch below would turn a cancelled launch into
                // a visible error message.
                throw e // never swallow coroutine cancellation
            } catch (e: Exception) {
                // The exception's own message is shown when it has one, with the localized
                // fallback used otherwise. The fields keep their contents and isSubmitting drops
                // back, so the user can edit and retry.
                errorMessage = e.message ?: failedMessage
                isSubmitting = false
            }
        }
    }

    // Scrim taps and the back gesture are ignored while a request runs. This mirrors the swipe
    // veto in confirmValueChange.
    ModalBottomSheet(
        onDismissRequest = { if (!isSubmitting) onDismiss() },
        sheetState = sheetState,
        containerColor = colors.background,
        dragHandle = null,
    ) {
        // The sheet takes 94% of the available height. The body column below takes the remaining
        // space with weight(1f), which keeps the submit button pinned at the bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.94f)
                // Keep the fixed-height sheet (and the submit CTA inside it) above the IME.
                .imePadding(),
        ) {
            // --- Cancel bar -------------------------------------------------
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(GestColor.navyDepthStart)
                    .padding(horizontal = GestSpacing.xl, vertical = 14.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Cancel is dimmed to 40% and made unclickable while submitting, and it shows no
                // ripple because indication is null.
                Text(
                    modifier = Modifier
                        .alpha(if (isSubmitting) 0.4f else 1f)
                        .clickable(
                            enabled = !isSubmitting,
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = { onDismiss() },
                        ),
                    text = stringResource(R.string.action_cancel),
                    style = GestType.system(17.0),
                    color = colors.signature,
                )
            }

            // --- Hero header ------------------------------------------------
            CreateOrgHeroHeader()

            // --- Body (scrollable) ------------------------------------------
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(GestSpacing.xl),
                verticalArrangement = Arrangement.spacedBy(GestSpacing.xxl),
            ) {
                // The required name field. Its Next action moves focus to the VAT field, and
                // sentence capitalization is applied.
                CreateOrgCard(stringResource(R.string.createorg_card_org), Icons.Outlined.Business) {
                    LabeledField(
                        label = stringResource(R.string.createorg_name_label),
                        value = name,
                        onValueChange = { name = it },
                        placeholder = stringResource(R.string.createorg_name_placeholder),
                        testTag = "create-org-name-input",
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Sentences,
                            imeAction = ImeAction.Next,
                        ),
                        keyboardActions = KeyboardActions(
                            onNext = { vatFocus.requestFocus() },
                        ),
                    )
                }

                // The optional card holds two fields separated by a hairline divider.
                CreateOrgCard(stringResource(R.string.createorg_card_optional), Icons.Outlined.Description) {
                    // The VAT field uses character caps with autocorrect off, so the keyboard
                    // suggests uppercase and does not rewrite codes.
                    LabeledField(
                        modifier = Modifier.focusRequester(vatFocus),
                        label = stringResource(R.string.createorg_vat_label),
                        value = vatNumber,
                        onValueChange = { vatNumber = it },
                        placeholder = stringResource(R.string.createorg_vat_placeholder),
                        testTag = "create-org-vat-input",
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Characters,
                            autoCorrectEnabled = false,
                            imeAction = ImeAction.Next,
                        ),
                        keyboardActions = KeyboardActions(
                            onNext = { emailFocus.requestFocus() },
                        ),
                    )
                    // The card's own spacing applies around this divider as well, because it is a
                    // child of the card's ColumnScope.
                    HorizontalDivider(color = GestTheme.colors.border, thickness = GestBorder.hairline)
                    // The last field in the chain. Its Done action calls submit(), which does
                    // nothing while the name is blank or a request is running.
                    LabeledField(
                        modifier = Modifier.focusRequester(emailFocus),
                        label = stringResource(R.string.createorg_email_label),
                        value = billingEmail,
                        onValueChange = { billingEmail = it },
                        placeholder = stringResource(R.string.createorg_email_placeholder),
                        testTag = "create-org-billing-email-input",
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Email,
                            capitalization = KeyboardCapitalization.None,
                            autoCorrectEnabled = false,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(onDone = { submit() }),
                    )
                }

                // Visibility follows whether errorMessage is null. orEmpty() only satisfies the
                // non-null text parameter.
                AnimatedVisibility(visible = errorMessage != null) {
                    Text(
                        text = errorMessage.orEmpty(),
                        style = GestType.caption,
                        color = GestTheme.colors.danger,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                    )
                }
            }

            // --- Submit CTA -------------------------------------------------
            GestDivider()
            // Enabled state and opacity both follow canSubmit. An empty name or an in-flight
            // request gives a disabled button at 50% opacity.
            GestPrimaryButton(
                onClick = ::submit,
                enabled = canSubmit,
                modifier = Modifier
                    .background(colors.background)
                    .padding(horizontal = GestSpacing.xl, vertical = GestSpacing.md)
                    .alpha(if (canSubmit) 1f else 0.5f)
                    .testTag("create-org-submit-button"),
            ) {
                // While submitting, the label becomes a 16dp spinner next to the in-progress text.
                // Otherwise it shows the plain submit text.
                if (isSubmitting) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Spinner tinted with onDark on a transparent track.
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                            color = GestColor.onDark,
                            trackColor = Color.Transparent,
                        )
                        // This text is shown alongside the spinner for the whole time the request
                        // is running.
                        Text(stringResource(R.string.createorg_submitting))
                    }
                } else {
                    // The idle label shown whenever no request is in flight.
                    Text(stringResource(R.string.createorg_submit))
                }
            }
        }
    }
}

/** Navy hero header: kicker + large title + trailing plus badge. */
@Composable
private fun CreateOrgHeroHeader() {
    // Only the bottom corners are rounded, so the header sits flush against the cancel bar above
    // it.
    val shape = RoundedCornerShape(
        bottomStart = 24.dp,
        bottomEnd = 24.dp,
    )
    // gestDepth is given the same 24dp radius as the background shape, so the depth effect and the
    // fill share one outline.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .gestDepth(cornerRadius = 24.dp, elevated = true)
            .background(GestColor.navyDepth, shape)
            .padding(
                start = GestSpacing.xl,
                end = GestSpacing.xl,
                top = GestSpacing.sm,
                bottom = GestSpacing.xl,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.lg),
    ) {
        // Weight gives the text column all the width left after the fixed 44dp badge and the lg
        // spacing.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.xs),
        ) {
            GestKickerLabel(
                text = stringResource(R.string.createorg_kicker),
                onDark = true,
            )
            // The title is limited to one line, so a long localized title cannot grow the header's
            // height.
            Text(
                text = stringResource(R.string.createorg_title),
                style = GestType.pageTitle,
                color = Color.White,
                maxLines = 1,
            )
        }
        // Trailing plus-in-circle badge.
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(Color.White.copy(alpha = 0.10f), CircleShape)
                .border(GestBorder.hairline, Color.White.copy(alpha = 0.18f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is decorative, so contentDescription is null and accessibility services
            // skip it.
            Icon(
                Icons.Filled.Add,
                contentDescription = null,
                tint = GestTheme.colors.signature,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

/**
 * A design-system form card: hairline-bordered raised surface with a leading
 * icon-in-circle + kicker label, then the card's fields.
 */
@Composable
private fun CreateOrgCard(
    title: String,
    icon: ImageVector,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Read here so that the fill, border, and icon tint all use the current theme palette.
    val colors = GestTheme.colors
    val shape = RoundedCornerShape(GestRadius.xl)
    // Modifier order matters: the depth effect and rounded fill are drawn first, then the hairline
    // border on the same shape, and the padding last so the content sits inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .gestDepth(cornerRadius = GestRadius.xl)
            .background(colors.surfaceRaised, shape)
            .border(GestBorder.hairline, colors.border, shape)
            .padding(GestSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.lg),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
        ) {
            // A 28dp navy circle with a gold-edge hairline holds a 13dp icon tinted with the
            // signature color.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .background(GestColor.navyDepth, CircleShape)
                    .border(GestBorder.hairline, colors.goldEdge, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    icon,
                    contentDescription = null,
                    tint = colors.signature,
                    modifier = Modifier.size(13.dp),
                )
            }
            // The card title is passed through as the kicker label text with onDark set.
            GestKickerLabel(text = title, onDark = true)
        }
        // The caller's fields run in this Column's scope, so they are spaced by GestSpacing.lg
        // under the header row.
        content()
    }
}

/** A labelled single-line text field. */
@Composable
internal fun LabeledField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    testTag: String,
    keyboardOptions: KeyboardOptions,
    keyboardActions: KeyboardActions,
    modifier: Modifier = Modifier,
) {
    val colors = GestTheme.colors
    // The caller's modifier is not applied to this outer Column. It goes onto the BasicTextField,
    // so focusRequester attaches to the input itself.
    Column(
        modifier = Modifier.padding(vertical = GestSpacing.sm),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.xs),
    ) {
        // The label is kept to a single line in a letter-spaced secondary caption style.
        Text(
            label,
            style = GestType.caption.copy(letterSpacing = 0.4.sp),
            color = colors.textSecondary,
            maxLines = 1,
        )
        // BasicTextField draws no label, underline or placeholder of its own. Everything beyond
        // the raw text comes from the label above and the decorationBox.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier
                .fillMaxWidth()
                .testTag(testTag),
            singleLine = true,
            textStyle = GestType.schedaRowLabel.copy(color = colors.ink),
            cursorBrush = SolidColor(colors.signature),
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            decorationBox = { inner ->
                Box {
                    // The placeholder appears only when the value is exactly empty. A value of a
                    // single space hides it, even though that value would fail the name check.
                    if (value.isEmpty()) {
                        Text(placeholder, style = GestType.schedaRowLabel, color = colors.textTertiary)
                    }
                    // inner() is drawn after the placeholder, so the cursor and any typed text
                    // render on top of it.
                    inner()
                }
            },
        )
    }
}
