/*
 * Renders the profile page: a back bar and a hero with initials, then a body chosen by the view
 * model's load state. Only the loaded state offers an editable account form, read-only payment
 * details and a logout entry. ProfileScreen keeps two copies of the form in local Compose state,
 * the editable draft and the saved baseline, and passes both to isDirty to decide whether the save
 * area is shown. Saving runs vm.save in a coroutine and, on success, sets both copies to the
 * trimmed value. Every logout path except the no-organisation view goes through one shared
 * confirmation dialog, and the private helpers below only draw cards, rows and notices from the
 * values passed to them.
 */
package it.selvitro.gest.ui.profile

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.ui.components.GestDivider
import it.selvitro.gest.ui.components.GestFitText
import it.selvitro.gest.ui.components.GestKickerLabel
import it.selvitro.gest.ui.components.GestLoadingView
import it.selvitro.gest.ui.components.GestStatusView
import it.selvitro.gest.ui.components.GestNavyBackBar
import it.selvitro.gest.ui.shell.GestNoOrgStatusView
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestDepth
import kotlinx.coroutines.launch

/**
 * Screen entry point; onBack goes unchanged to the back bar. The view model is looked up under the
 * fixed key "profile", so recompositions get the same instance. The factory, which wires in
 * GestAppGraph.api, runs only when no instance exists under that key in the current store.
 */
@Composable
fun ProfileScreen(onBack: () -> Unit) {
    val vm: ProfileViewModel = viewModel(key = "profile", factory = viewModelFactory { initializer { ProfileViewModel(GestAppGraph.api) } })
    // Keyed on Unit, so load runs once when the screen enters composition, not on every
    // recomposition. Later reloads come only from the Riprova actions and the no-organisation
    // callbacks.
    LaunchedEffect(Unit) { vm.load() }

    val colors = GestTheme.colors
    // form is the editable draft and saved is the baseline it is compared against. Both are held
    // with remember, not rememberSaveable, so they restart as empty ProfileForm values whenever
    // this composable leaves and re-enters composition.
    var form by remember { mutableStateOf(ProfileForm()) }
    var saved by remember { mutableStateOf(ProfileForm()) }
    // Set after a successful save and cleared by any keystroke in an editable field, so the
    // "Modifiche salvate" chip lasts only until the next edit.
    var showSavedConfirmation by remember { mutableStateOf(false) }
    // Single flag that drives the logout dialog at the end of this function; the logout button and
    // the degraded-state links only set it, and the dialog clears it.
    var confirmLogout by remember { mutableStateOf(false) }
    // Scope tied to this composition, used to call the suspending vm.save from a click handler;
    // leaving the screen cancels any save still running in it.
    val scope = rememberCoroutineScope()

    // Riallinea la bozza al profilo caricato solo se non ci sono modifiche in corso.
    LaunchedEffect(vm.state, vm.profile) {
        // The effect restarts each time vm.state or vm.profile changes, and states other than
        // Loaded leave both copies untouched. The draft keeps the values exactly as
        // ProfileForm.from builds them, while the baseline is stored in trimmed form.
        if (vm.state == ProfileState.Loaded && !isDirty(form, saved)) {
            form = ProfileForm.from(vm.profile)
            saved = form.trimmed
        }
    }

    // Outer column: the back bar and hero stay fixed at the top, and only the Loaded branch below
    // scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        GestNavyBackBar(onBack = onBack)

        // Le iniziali derivano dalla bozza in modifica.
        val initials = if (vm.state == ProfileState.Loaded) heroInitials(form, vm.profile?.email) else ""
        // Every state except Loaded passes an empty string, and Hero then shows a person icon
        // instead of letters.
        Hero(initials)

        // st is captured so the NoOrg and Error branches can read their message from the
        // smart-cast state.
        when (val st = vm.state) {
            ProfileState.Loading -> GestLoadingView(message = "Caricamento\u2026")
            // The degraded branches share one wrapper that adds a logout link under the status
            // view. Here that link only opens the confirmation dialog; it does not log out
            // directly.
            ProfileState.NotFound -> Degraded(onLogout = { confirmLogout = true }) {
                GestStatusView(Icons.Outlined.WarningAmber, "Profilo non trovato", "Il profilo non \u00e8 disponibile.")
            }
            is ProfileState.NoOrg -> GestNoOrgStatusView(st.message, onRefresh = vm::load, onOrgCreated = vm::load, onLogout = { GestAppGraph.auth.logout() })
            // Offline and Error both offer Riprova, which reruns vm::load. Unlike these, the NoOrg
            // branch above calls GestAppGraph.auth.logout() directly, without the dialog.
            ProfileState.Offline -> Degraded(onLogout = { confirmLogout = true }) {
                GestStatusView(
                    Icons.Outlined.WifiOff,
                    "Nessuna connessione",
                    "Non \u00e8 stato possibile raggiungere il server. Controlla la connessione e riprova.",
                    actionTitle = "Riprova",
                    onAction = vm::load,
                )
            }
            is ProfileState.Error -> Degraded(onLogout = { confirmLogout = true }) {
                // The title is fixed, and the body text is whatever message the Error state
                // carries.
                GestStatusView(
                    Icons.Outlined.WarningAmber,
                    "Impossibile caricare il profilo",
                    st.message,
                    actionTitle = "Riprova",
                    onAction = vm::load,
                )
            }
            ProfileState.Loaded -> {
                // imePadding is placed after verticalScroll, so the keyboard inset becomes part of
                // the scrolled content and the lowest fields can be scrolled above the keyboard.
                // The larger bottom padding leaves room under the version text.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .imePadding()
                        .padding(start = GestSpacing.xl, top = GestSpacing.xl, end = GestSpacing.xl, bottom = GestSpacing.xxxl),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(GestSpacing.xxl),
                ) {
                    // Computed once per recomposition and shared by three things: the save area's
                    // visibility, the empty-name notice and the choice between button and
                    // confirmation.
                    val dirty = isDirty(form, saved)

                    // The four editable rows share one pattern: each change copies the draft with
                    // one field replaced and hides the saved chip.
                    Card("Account", Icons.Outlined.Badge) {
                        FieldRow(
                            label = "Nome",
                            value = form.firstName,
                            placeholder = "Nome",
                            testTag = "profile-first-name-field",
                            onValueChange = {
                                form = form.copy(firstName = it)
                                showSavedConfirmation = false
                            },
                        )
                        GestDivider()
                        FieldRow(
                            label = "Cognome",
                            value = form.lastName,
                            placeholder = "Cognome",
                            testTag = "profile-last-name-field",
                            onValueChange = {
                                form = form.copy(lastName = it)
                                showSavedConfirmation = false
                            },
                        )
                        GestDivider()
                        // Phone uses the phone keyboard and turns off the word capitalisation that
                        // FieldRow applies by default.
                        FieldRow(
                            label = "Telefono",
                            value = form.phone,
                            placeholder = "+39 \u2026",
                            testTag = "profile-phone-field",
                            keyboardType = KeyboardType.Phone,
                            capitalization = KeyboardCapitalization.None,
                            onValueChange = {
                                form = form.copy(phone = it)
                                showSavedConfirmation = false
                            },
                        )
                        GestDivider()
                        FieldRow(
                            label = "Nome attivit\u00e0",
                            value = form.businessName,
                            placeholder = "Es. la tua societ\u00e0 o ditta",
                            testTag = "profile-business-name-field",
                            onValueChange = {
                                form = form.copy(businessName = it)
                                showSavedConfirmation = false
                            },
                        )
                        GestDivider()
                        // Email comes from the loaded profile, not from the draft, so nothing on
                        // this screen can change it; a null email shows an em dash.
                        ReadOnlyRow("Email", vm.profile?.email ?: "\u2014")
                        Text(
                            text = "L'email di accesso non si modifica dall'app.",
                            color = colors.textTertiary,
                            style = GestType.caption,
                        )
                    }

                    // The save area appears when there are unsaved edits, a fresh save
                    // confirmation or a save error. For example, right after a successful save the
                    // button may no longer be needed, yet showSavedConfirmation keeps the area
                    // open for the chip.
                    AnimatedVisibility(visible = dirty || showSavedConfirmation || vm.saveErrorMessage != null) {
                        Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.md)) {
                            // A save error is shown whether or not the draft still differs from
                            // the baseline.
                            vm.saveErrorMessage?.let { Notice(it) }
                            // Shown only for edited drafts, so an untouched profile with empty
                            // names shows no warning; the same canSubmit check also disables the
                            // button below.
                            if (dirty && !form.canSubmit) {
                                Notice("Nome e cognome non possono essere vuoti.")
                            }
                            if (dirty) {
                                // Clicks are ignored while the draft cannot be submitted or while
                                // vm.isSaving is true. The background alpha repeats the same
                                // condition to dim the button to 40%.
                                val enabled = form.canSubmit && !vm.isSaving
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 50.dp)
                                        .clip(RoundedCornerShape(GestRadius.lg))
                                        .background(colors.navy.copy(alpha = if (form.canSubmit && !vm.isSaving) 1f else 0.4f))
                                        .clickable(enabled = enabled) {
                                            scope.launch {
                                                // The trimmed draft is taken at click time. On
                                                // success form is replaced by this value, so
                                                // keystrokes typed while the save was running are
                                                // dropped.
                                                val trimmed = form.trimmed
                                                // On a false result the draft and baseline stay as
                                                // they were, so the button remains and any
                                                // vm.saveErrorMessage is shown above it.
                                                if (vm.save(trimmed)) {
                                                    form = trimmed
                                                    // Draft and baseline are set to the same trimmed
                                                    // value. The confirmation flag then keeps the save
                                                    // area open once the button is no longer shown.
                                                    saved = trimmed
                                                    showSavedConfirmation = true
                                                }
                                            }
                                        }
                                        .testTag("profile-save-button"),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // While saving, an 18 dp white spinner replaces the label
                                    // inside the same full-width box, which keeps its minimum
                                    // height of 50 dp.
                                    if (vm.isSaving) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(18.dp),
                                            color = Color.White,
                                            strokeWidth = 2.dp,
                                        )
                                    } else {
                                        Text(text = "Salva modifiche", color = Color.White, style = GestType.bodySemibold)
                                    }
                                }
                            } else if (showSavedConfirmation) {
                                // Reached only when the draft is not dirty and the flag is set,
                                // that is after a save and before the next keystroke.
                                Row(
                                    modifier = Modifier
                                        .background(GestColor.statusConfirmed.copy(alpha = 0.12f), CircleShape)
                                        .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.sm)
                                        .testTag("profile-saved-confirmation"),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
                                ) {
                                    Icon(
                                        Icons.Filled.CheckCircle,
                                        contentDescription = null,
                                        modifier = Modifier.size(16.dp),
                                        tint = GestColor.statusConfirmed,
                                    )
                                    Text(text = "Modifiche salvate", color = GestColor.statusConfirmed, style = GestType.footnoteMedium)
                                }
                            }
                        }
                    }

                    // Payment data is read-only: every value comes from vm.profile, and nothing in
                    // this card writes back.
                    Card("Pagamenti", Icons.Outlined.CreditCard) {
                        // When ibanMasked is null the row shows "Non impostato" in the normal
                        // callout style; a present value uses the identifier style.
                        ReadOnlyRow(
                            "IBAN",
                            vm.profile?.ibanMasked ?: "Non impostato",
                            identifier = vm.profile?.ibanMasked != null,
                        )
                        GestDivider()
                        // payoutStatus supplies the label and colour for the badge, and the same
                        // label also feeds the merged accessibility text.
                        val status = payoutStatus(vm.profile)
                        // mergeDescendants with an explicit description makes a screen reader
                        // announce the row as one item, the prefix "Payout Stripe: " followed by
                        // the status label.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .semantics(mergeDescendants = true) {
                                    contentDescription = "Payout Stripe: " + status.label
                                },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = "PAYOUT STRIPE",
                                modifier = Modifier.weight(1f),
                                color = colors.textSecondary,
                                style = GestType.caption.copy(letterSpacing = 0.6.sp),
                            )
                            // Pill badge: the background uses the status colour at 12% alpha,
                            // while the dot and text use it at full strength.
                            Row(
                                modifier = Modifier
                                    .background(status.color.copy(alpha = 0.12f), CircleShape)
                                    .padding(horizontal = 10.dp, vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(7.dp)
                                        .background(status.color, CircleShape),
                                )
                                Text(text = status.label, color = status.color, style = GestType.footnoteMedium)
                            }
                        }
                        Text(
                            text = "IBAN e attivazione dei pagamenti Stripe si gestiscono dal web (portal.example): da questa app sono in sola lettura.",
                            color = colors.textTertiary,
                            style = GestType.caption,
                        )
                    }

                    // The logout entry reuses the cancelled-status colour for its icon and text,
                    // and for a border at 35% alpha.
                    val logoutColor = GestColor.statusCancelled
                    // clip comes before background and clickable, so both the fill and the ripple
                    // follow the rounded shape; the click only raises the confirmation dialog.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp)
                            .clip(RoundedCornerShape(GestRadius.xl))
                            .background(colors.surfaceRaised)
                            .border(GestBorder.hairline, logoutColor.copy(alpha = 0.35f), RoundedCornerShape(GestRadius.xl))
                            .clickable { confirmLogout = true }
                            .padding(horizontal = GestSpacing.xl)
                            .testTag("profile-logout-button"),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
                    ) {
                        Icon(
                            Icons.AutoMirrored.Outlined.Logout,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = logoutColor,
                        )
                        Text(text = "Esci", color = logoutColor, style = GestType.bodySemibold)
                    }

                    // The version text is centred through align on its own modifier, while the
                    // rest of the column stays start-aligned.
                    Text(
                        text = "Versione 1.0 (10)",
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .testTag("profile-app-version"),
                        color = colors.textTertiary,
                        style = GestType.caption,
                    )
                }
            }
        }
    }

    // Placed after the Column so the dialog can open from any state branch. Dismissing it by
    // tapping outside or pressing Annulla only clears the flag.
    if (confirmLogout) {
        // The confirm button clears the flag first and then calls GestAppGraph.auth.logout().
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmLogout = false
                        GestAppGraph.auth.logout()
                    },
                    modifier = Modifier.testTag("profile-logout-confirm"),
                ) {
                    Text(text = "Esci", color = GestColor.statusCancelled)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout = false }) {
                    Text(text = "Annulla", color = colors.textSecondary)
                }
            },
            title = { Text(text = "Uscire dall'account?") },
            text = { Text(text = "Dovrai accedere di nuovo per usare l'app.") },
        )
    }
}

// region Hero

@Composable
private fun Hero(initials: String) {
    // Navy header with the page title on the left and a 44 dp circle on the right. An empty
    // initials string selects the person icon; any other value is drawn as text in the signature
    // colour. The corner clip rounds only the bottom edge.
    val colors = GestTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .gestDepth(24.dp, true)
            .clip(RoundedCornerShape(bottomStart = 24.dp, bottomEnd = 24.dp))
            .background(GestColor.navyDepth)
            .padding(start = GestSpacing.xl, end = GestSpacing.xl, top = GestSpacing.sm, bottom = GestSpacing.xl),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) makes the title column take the remaining width, which keeps the avatar at
        // the end; GestFitText gets minScale 0.5f for the title.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
            GestKickerLabel(text = "Account", onDark = true)
            GestFitText(text = "Profilo", style = GestType.pageTitle, color = Color.White, minScale = 0.5f)
        }
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(GestColor.navyDepth, CircleShape)
                .border(GestBorder.hairline, colors.goldEdge, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The icon and the text use the same signature tint, so the circle looks the same
            // before and after the profile loads.
            if (initials.isEmpty()) {
                Icon(Icons.Filled.Person, contentDescription = null, modifier = Modifier.size(20.dp), tint = colors.signature)
            } else {
                Text(text = initials, color = colors.signature, style = GestType.headline)
            }
        }
    }
}

// endregion

// region Degraded

@Composable
private fun Degraded(onLogout: () -> Unit, content: @Composable () -> Unit) {
    // Wraps a status view and adds a small logout link below it. The caller decides what the link
    // does, and the three degraded branches above pass the dialog trigger.
    Column(
        verticalArrangement = Arrangement.spacedBy(GestSpacing.xl),
        horizontalAlignment = Alignment.Start,
    ) {
        content()
        // The modifier order builds the pill. The outer padding insets it from the screen edge,
        // then clip, the tinted background and clickable all use the circle shape, and the inner
        // padding enlarges the tap area around the text.
        Text(
            text = "Esci dall'account",
            color = GestColor.statusCancelled,
            style = GestType.footnoteMedium,
            modifier = Modifier
                .padding(horizontal = GestSpacing.xl)
                .clip(CircleShape)
                .background(GestColor.statusCancelled.copy(alpha = 0.1f))
                .clickable(onClick = onLogout)
                .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.sm)
                .testTag("profile-degraded-logout-button"),
        )
    }
}

// endregion

// region Card + Row helpers (superfici: surfaceRaised, border hairline, radius xl)

@Composable
private fun Card(title: String, icon: ImageVector, content: @Composable ColumnScope.() -> Unit) {
    // Section card: a rounded raised surface with a hairline border and a header made of a 28 dp
    // navy circle holding the icon, plus the title. The caller's content follows in the same
    // column, so the header and rows share the md spacing.
    val colors = GestTheme.colors
    val shape = RoundedCornerShape(GestRadius.xl)
    // clip is applied before background so the fill follows the rounded corners, and the border is
    // drawn with the same shape passed explicitly.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .gestDepth(GestRadius.xl)
            .clip(shape)
            .background(colors.surfaceRaised)
            .border(GestBorder.hairline, colors.border, shape)
            .padding(GestSpacing.xl),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(GestSpacing.md),
    ) {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .background(GestColor.navyDepth, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = colors.signature)
            }
            Text(text = title, color = colors.ink, style = GestType.headline)
        }
        content()
    }
}

/**
 * Labelled single-line input bound to an external value. It keeps no state of its own, so the
 * shown text changes only when the caller passes a new value after onValueChange. By default it
 * uses a text keyboard with word capitalisation.
 */
@Composable
private fun FieldRow(
    label: String,
    value: String,
    placeholder: String,
    testTag: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.Words,
    onValueChange: (String) -> Unit,
) {
    val colors = GestTheme.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The label is upper-cased at draw time, so "Nome attività" shows as "NOME ATTIVITÀ".
        Text(text = label.uppercase(), color = colors.textSecondary, style = GestType.caption.copy(letterSpacing = 0.6.sp), maxLines = 1)
        // Autocorrect is off for every field, and singleLine stops the field from taking line
        // breaks.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .testTag(testTag),
            textStyle = GestType.callout.copy(color = colors.textPrimary),
            keyboardOptions = KeyboardOptions(capitalization = capitalization, autoCorrectEnabled = false, keyboardType = keyboardType),
            singleLine = true,
            cursorBrush = SolidColor(colors.ink),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.TopStart) {
                    // The placeholder is drawn under the inner field only while value is empty. It
                    // disappears on the first character and returns when the field is cleared.
                    if (value.isEmpty()) {
                        Text(text = placeholder, color = colors.textTertiary, style = GestType.callout)
                    }
                    inner()
                }
            },
        )
    }
}

/**
 * Non-editable label and value with a lock icon at the end. Long values are cut to one line with
 * an ellipsis, and weight(1f) on the text keeps the lock visible.
 */
@Composable
private fun ReadOnlyRow(label: String, value: String, identifier: Boolean = false) {
    val colors = GestTheme.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.semantics(mergeDescendants = true) {
            // The merged node is read as one sentence of label, value and "sola lettura", for
            // example "IBAN, " then the masked value, then ", sola lettura", instead of as
            // separate texts.
            contentDescription = "$label, $value, sola lettura"
        },
    ) {
        Text(text = label.uppercase(), color = colors.textSecondary, style = GestType.caption.copy(letterSpacing = 0.6.sp), maxLines = 1)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // With identifier set, the identifier text style is used, recoloured to textPrimary;
            // otherwise the callout style is used.
            val style = if (identifier) GestType.identifier.copy(color = colors.textPrimary) else GestType.callout
            Text(
                text = value,
                color = colors.textPrimary,
                style = style,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Icon(Icons.Outlined.Lock, contentDescription = null, modifier = Modifier.size(14.dp), tint = colors.textTertiary)
        }
    }
}

/**
 * Warning message in the cancelled-status colour on a rounded background tinted at 8%. It is used
 * here for save errors and the empty-name rule.
 */
@Composable
private fun Notice(message: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(GestColor.statusCancelled.copy(alpha = 0.08f), RoundedCornerShape(GestRadius.lg))
            .padding(GestSpacing.lg),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
    ) {
        // Row alignment is Top, so the icon stays beside the first line when the message wraps
        // onto several lines.
        Icon(Icons.Filled.Warning, contentDescription = null, modifier = Modifier.size(16.dp), tint = GestColor.statusCancelled)
        Text(text = message, color = GestColor.statusCancelled, style = GestType.footnote)
    }
}

// endregion
