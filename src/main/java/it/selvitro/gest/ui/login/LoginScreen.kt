/*
 * Renders the sign-in screen and drives two ways to sign in: email and password through the auth
 * service, and Apple or Google OAuth through the social login service. LoginContent owns the form
 * state and local functions. login() starts a coroutine that calls auth.login. startSocial()
 * either opens an in-app web sheet or launches an external tab, and the OAuth callback URL comes
 * back through OAuthCallbackBus, where a LaunchedEffect collector completes it. The two paths
 * share the loading, error and busy state, and that state decides which controls are enabled and
 * whether the email spinner shows. On resume, or when the sheet is dismissed, a pending social
 * start is cancelled unless a callback is already waiting.
 */
package it.selvitro.gest.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import it.selvitro.core.auth.SocialProvider
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.R
import it.selvitro.gest.auth.OAuthCallbackBus
import it.selvitro.gest.auth.SocialTransport
import it.selvitro.gest.auth.socialTransport
import it.selvitro.gest.ui.components.GestBrandLockup
import it.selvitro.gest.ui.components.BrandTone
import it.selvitro.gest.ui.components.GestWebSheet
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.wizard.RegisterWizardScreen
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * Login screen: hero photo, brand lockup and the email + password form, plus
 * Apple and Google sign-in, a password reset sheet and the self-signup wizard.
 */
@Composable
fun LoginScreen() {
    GestTheme(false) {
        LoginContent()
    }
}

/**
 * Holds all screen state. The credentials and sheet flags use rememberSaveable. loading, error,
 * webAuthUrl and the focus flags use plain remember, so they reset when the activity is recreated.
 */
@Composable
private fun LoginContent() {
    val auth = GestAppGraph.auth
    // socialLogin is reached through GestAppGraph rather than composition, so its inFlight state
    // is not tied to this composable. Both the ON_RESUME check and the collectAsState below read
    // that same inFlight value.
    val socialLogin = GestAppGraph.social
    val colors = it.selvitro.gest.ui.theme.GestTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val scroll = rememberScrollState()
    // rememberSaveable (not remember): survives a configuration change.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var passwordVisible by rememberSaveable { mutableStateOf(false) }
    // loading is true only while an email login coroutine runs. The social path never sets it, but
    // the callback collector clears it in its finally block.
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var showForgotPassword by rememberSaveable { mutableStateOf(false) }
    var showWizard by rememberSaveable { mutableStateOf(false) }
    // Web OAuth URL to show in the in-app sheet; null = closed.
    var webAuthUrl by remember { mutableStateOf<String?>(null) }
    var emailFocused by remember { mutableStateOf(false) }
    var passwordFocused by remember { mutableStateOf(false) }
    // Lets the email field's Next key move focus straight to the password field.
    val passwordFocusRequester = remember { FocusRequester() }
    // This is non-null from the moment a social sign-in starts until the service clears it. For
    // example, it holds Google while the Google flow is open.
    val inFlightProvider by socialLogin.inFlight.collectAsState()

    // Either sign-in path blocks the others. For example, with loading false and Google in flight,
    // busy is true: both social buttons are disabled, and the value passed to loginCanSubmit says
    // busy.
    val busy = loading || inFlightProvider != null
    val canSubmit = loginCanSubmit(email, password, busy)
    // stringResource is a composable call, so the fallback message is resolved here during
    // composition. The catch blocks in coroutines and callbacks cannot call it.
    val failedMessage = stringResource(R.string.login_failed)
    StatusBarIcons(true)

    fun login() {
        if (!canSubmit) return
        focusManager.clearFocus()
        error = null
        loading = true
        scope.launch {
            try {
                auth.login(email.trim(), password)
            } catch (ex: Throwable) {
                // Cancellation, for example when the screen leaves composition and the scope is
                // cancelled, is rethrown rather than shown as a login failure.
                if (ex is CancellationException) throw ex
                error = loginErrorMessage(ex, failedMessage)
            } finally {
                // Runs on success, on failure and on cancellation, so the spinner always stops and
                // the submit button can be used again.
                loading = false
            }
        }
    }

    // Routes the OAuth sign-in for [provider] by its transport: the in-app sheet
    // for web providers, the external Custom Tab otherwise.
    fun startSocial(provider: SocialProvider) {
        focusManager.clearFocus()
        error = null
        when (socialTransport(provider)) {
            // beginInApp returns the URL for the sheet. Storing it in webAuthUrl makes the sheet
            // below compose, and setting it to null closes the sheet.
            SocialTransport.InAppWebView -> webAuthUrl = socialLogin.beginInApp(provider)
            // start is called outside any coroutine, and runCatching turns a launch failure into
            // the on-screen error instead of a crash.
            SocialTransport.CustomTab ->
                runCatching { socialLogin.start(context, provider) }.onFailure { error = loginErrorMessage(it, failedMessage) }
        }
    }

    // Every scroll interaction, such as a drag, clears focus, so a focused field loses focus as
    // soon as the user scrolls the form. The effect restarts if the scroll state or focus manager
    // changes.
    LaunchedEffect(scroll, focusManager) { scroll.interactionSource.interactions.collect { focusManager.clearFocus() } }

    // OAuth redirects arriving through the app deep link.
    LaunchedEffect(Unit) {
        // pending is a state-like flow whose null value means nothing is waiting, and
        // filterNotNull skips those nulls. The collector runs for as long as this screen stays
        // composed.
        OAuthCallbackBus.pending.filterNotNull().collect { url ->
            try {
                // The waiting URL is taken out of the bus with consume(). If that returns null,
                // the URL emitted by the flow is used instead.
                socialLogin.complete(OAuthCallbackBus.consume() ?: url)
            } catch (ex: Throwable) {
                if (ex is CancellationException) throw ex
                error = loginErrorMessage(ex, failedMessage)
            } finally {
                // Runs after every callback, whether it completed or failed.
                loading = false
            }
        }
    }
    // Back from the Custom Tab with a sign-in still pending: cancel it unless a
    // callback has arrived, so the buttons become tappable again.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // The in-flight check runs at once on resume. The launched coroutine then checks again
        // that no callback is pending and no email login is running before it cancels, so a
        // redirect that arrives on the way back is not thrown away.
        if (socialLogin.inFlight.value != null) {
            scope.launch {
                if (OAuthCallbackBus.pending.value == null && !loading) socialLogin.cancel()
            }
        }
    }

    // In-app web OAuth sheet; its redirect to the app callback is handed to the bus.
    webAuthUrl?.let { url ->
        GestWebSheet(
            url,
            {
                // Explicit dismiss: cancel the still-pending start unless a callback
                // is already pending or an email sign-in is running.
                webAuthUrl = null
                // This uses the same condition as the resume check. If a callback was delivered
                // just before the dismiss, the collector above completes it instead of cancelling
                // it.
                if (OAuthCallbackBus.pending.value == null && !loading) {
                    socialLogin.cancel()
                }
            },
        ) { target ->
            if (target.startsWith("it.selvitro.gest://auth-callback")) {
                OAuthCallbackBus.deliver(target)
                webAuthUrl = null
                true
            } else {
                false
            }
        }
    }

    // The background box fills the screen behind the scrolling column. The wizard and reset sheet
    // are drawn after it, so they compose on top of it.
    Box(Modifier.fillMaxSize().background(colors.background)) {
        // imePadding comes before verticalScroll, so the scrollable area shrinks above the
        // keyboard and the lower fields can still be scrolled into view.
        Column(Modifier.fillMaxSize().imePadding().verticalScroll(scroll)) {
            // Hero photo with the claim overlaid — scrolls with the form.
            LoginHeroPanel()

            // navigationBarsPadding keeps the last row, the sign-up link, above the system
            // navigation bar.
            Column(
                Modifier.fillMaxWidth().padding(GestSpacing.xxl).navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(GestSpacing.lg),
            ) {
                // Brand lockup between hero and heading.
                LoginBrandLockup(Modifier.fillMaxWidth().padding(bottom = GestSpacing.md))

                Column(
                    Modifier.fillMaxWidth().padding(bottom = GestSpacing.sm),
                    verticalArrangement = Arrangement.spacedBy(GestSpacing.xs),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(stringResource(R.string.login_title), style = GestType.homeKPIValue(32.0), color = colors.ink, textAlign = TextAlign.Center)
                    Text(stringResource(R.string.login_subtitle), style = GestType.body, color = colors.textSecondary, textAlign = TextAlign.Center)
                }

                // ── Email field ──
                Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
                    FieldLabel(stringResource(R.string.login_email))
                    // An email keyboard with no auto-capitalisation or autocorrect is used so the
                    // address is not changed while typing. The Next action hands focus to the
                    // password field.
                    LoginField(
                        value = email,
                        onValueChange = { email = it },
                        placeholder = stringResource(R.string.login_email_placeholder),
                        focused = emailFocused,
                        modifier = Modifier.testTag("login-email-field").onFocusChanged { emailFocused = it.isFocused },
                        options = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false, keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                        actions = KeyboardActions(onNext = { passwordFocusRequester.requestFocus() }),
                    )
                }

                // ── Password field ──
                Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
                    FieldLabel(stringResource(R.string.login_password))
                    // The test tag changes with visibility, so UI tests can tell whether the
                    // password is shown or masked.
                    LoginField(
                        value = password,
                        onValueChange = { password = it },
                        placeholder = stringResource(R.string.login_password_placeholder),
                        focused = passwordFocused,
                        modifier = Modifier
                            .testTag(if (passwordVisible) "login-password-visible" else "login-password-field")
                            .focusRequester(passwordFocusRequester)
                            .onFocusChanged { passwordFocused = it.isFocused },
                        transformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                        options = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false, keyboardType = KeyboardType.Password, imeAction = ImeAction.Go),
                        actions = KeyboardActions(onGo = { login() }),
                        // Password reveal.
                        trailing = {
                            Box(
                                Modifier
                                    .semantics {
                                        // The reveal toggle has no ripple, because its indication
                                        // is null. Its label for accessibility services is set
                                        // here and flips with the state.
                                        contentDescription = if (passwordVisible) "Nascondi password" else "Mostra password"
                                    }.clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null,
                                    ) { passwordVisible = !passwordVisible },
                            ) {
                                Text(
                                    if (passwordVisible) "🙈" else "👁",
                                    style = GestType.footnote,
                                    color = colors.textSecondary,
                                )
                            }
                        },
                    )
                }

                // ── Forgot password link ──
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    val forgotInteractionSource = remember { MutableInteractionSource() }
                    Text(
                        stringResource(R.string.login_forgot),
                        style = GestType.footnoteMedium,
                        color = colors.ink,
                        modifier = Modifier
                            .clickable(
                                interactionSource = forgotInteractionSource,
                                indication = null,
                            ) { showForgotPassword = true }
                            .testTag("login-forgot-password"),
                    )
                }

                // The error row appears only while error is non-null. Each new email or social
                // attempt clears error first, and so does opening the wizard.
                error?.let {
                    Row(horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.testTag("login-error")) {
                        Icon(Icons.Default.Error, null, tint = GestColor.statusCancelled, modifier = Modifier.size(15.dp))
                        Text(it, style = GestType.footnoteMedium, color = GestColor.statusCancelled)
                    }
                }

                // Primary button: navy fill, dimmed until the form can be submitted.
                Box(
                    Modifier
                        .padding(top = GestSpacing.xs)
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = 50.dp)
                        .alpha(if (canSubmit) 1f else 0.45f)
                        .background(colors.navy, RoundedCornerShape(GestRadius.lg))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            enabled = canSubmit,
                        ) { login() }
                        .testTag("login-submit-button"),
                    contentAlignment = Alignment.Center,
                ) {
                    // The spinner shows only during an email login. While a social flow is in
                    // flight, the button keeps its label and stays dimmed, because busy makes
                    // canSubmit false.
                    if (loading && inFlightProvider == null) {
                        CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Text(stringResource(R.string.login_submit), style = GestType.bodySemibold, color = Color.White)
                    }
                }

                // ── OR separator ──
                Row(Modifier.fillMaxWidth().padding(vertical = GestSpacing.xs), horizontalArrangement = Arrangement.spacedBy(GestSpacing.md), verticalAlignment = Alignment.CenterVertically) {
                    // Both hairlines have weight 1f, so they share the width left over after the
                    // text equally on either side of it.
                    Box(Modifier.weight(1f).height(GestBorder.hairline).background(colors.border))
                    Text(stringResource(R.string.login_or), style = GestType.footnote, color = colors.textSecondary)
                    Box(Modifier.weight(1f).height(GestBorder.hairline).background(colors.border))
                }

                // ── Social sign-in: Apple and Google ──
                SocialButton(
                    dark = true,
                    label = stringResource(R.string.login_apple),
                    iconRes = R.drawable.ic_apple_logo,
                    buttonEnabled = !busy,
                    testTag = "login-apple-button",
                    onClick = { startSocial(SocialProvider.Apple) },
                )
                // The light variant: a white background with a strong hairline border, and the
                // larger 18dp mark.
                SocialButton(
                    dark = false,
                    label = stringResource(R.string.login_google),
                    iconRes = R.drawable.ic_google_g,
                    buttonEnabled = !busy,
                    testTag = "login-google-button",
                    onClick = { startSocial(SocialProvider.Google) },
                )

                // Mode toggle: no account here — open the self-signup wizard.
                Row(
                    Modifier.fillMaxWidth().padding(top = GestSpacing.sm),
                    horizontalArrangement = Arrangement.spacedBy(GestSpacing.xs, Alignment.CenterHorizontally),
                ) {
                    // These two strings are literal text rather than string resources.
                    Text("Non hai un account?", style = GestType.body, color = colors.textSecondary)
                    Text(
                        "Registrati",
                        style = GestType.bodySemibold,
                        color = colors.ink,
                        modifier = Modifier
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                            ) {
                                // Clear any stale login error so it doesn't stay behind the wizard.
                                error = null
                                // showWizard is saveable, so the open wizard survives a
                                // configuration change.
                                showWizard = true
                            }
                            .testTag("login-toggle-mode"),
                    )
                }
            }
        }
    }

    // Self-signup wizard.
    if (showWizard) {
        // The wizard gets a callback that closes it by clearing showWizard.
        RegisterWizardScreen({ showWizard = false })
    }
    if (showForgotPassword) {
        // The sheet receives the email currently typed in the form, along with a callback that
        // closes it.
        PasswordResetSheet(email, { showForgotPassword = false })
    }
}

/** Headline photo with the claim overlaid bottom-left. */
@Composable
private fun LoginHeroPanel() {
    // The navy is read once and reused for both tinted stops of the scrim.
    val navy = it.selvitro.gest.ui.theme.GestTheme.colors.navy
    // The box has a fixed height of 260dp. clearAndSetSemantics hides the photo and the claim text
    // from accessibility services.
    Box(
        Modifier
            .fillMaxWidth()
            .height(260.dp)
            .clearAndSetSemantics { /* decorative */ },
        contentAlignment = Alignment.BottomStart,
    ) {
        // Crop fills the whole 260dp box, trimming the photo's edges rather than leaving bars.
        Image(
            painter = painterResource(R.drawable.login_hero),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Navy scrim so the claim reads cleanly over the photo.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0f to Color.Transparent,
                    0.5f to Color.Transparent,
                    0.75f to navy.copy(alpha = 0.35f),
                    1f to navy.copy(alpha = 0.92f),
                ),
            ),
        )
        // The claim sits bottom-left because of the box's BottomStart alignment, inset by the xl
        // spacing.
        Column(Modifier.padding(GestSpacing.xl), verticalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
            Text(
                stringResource(R.string.login_claim),
                style = GestType.homeKPIValue(26.0),
                color = Color.White,
            )
        }
    }
}

/** Brand lockup in its light tone. */
@Composable
private fun LoginBrandLockup(modifier: Modifier = Modifier) {
    // Draws the shared brand lockup in its Light tone, passing 52dp as its size argument.
    GestBrandLockup(modifier, BrandTone.Light, 52.dp)
}

/**
 * Shared label style for the form fields, in the theme's ink color.
 */
@Composable
private fun FieldLabel(text: String) {
    Text(text, style = GestType.footnoteMedium, color = it.selvitro.gest.ui.theme.GestTheme.colors.ink)
}

/**
 * A stateless single-line field. The caller owns the value and the focus flag: it updates focused
 * through onFocusChanged in the modifier it passes, and this function only draws the result.
 */
@Composable
private fun LoginField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    focused: Boolean,
    modifier: Modifier = Modifier,
    transformation: VisualTransformation = VisualTransformation.None,
    options: KeyboardOptions = KeyboardOptions.Default,
    actions: KeyboardActions = KeyboardActions.Default,
    trailing: (@Composable () -> Unit)? = null,
) {
    val c = it.selvitro.gest.ui.theme.GestTheme.colors
    // The caller's modifier comes first, so its test tag, focus requester and focus listener
    // attach to the text field itself. When focused, the border switches to the emphasis width and
    // the navy color; otherwise it is a hairline in the border color.
    val f = modifier
        .fillMaxWidth()
        .defaultMinSize(minHeight = 48.dp)
        .background(Color.White, RoundedCornerShape(GestRadius.lg))
        .border(if (focused) GestBorder.emphasis else GestBorder.hairline, if (focused) c.navy else c.border, RoundedCornerShape(GestRadius.lg))
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = f,
        textStyle = GestType.body.copy(color = GestColor.light.textPrimary),
        visualTransformation = transformation,
        keyboardOptions = options,
        keyboardActions = actions,
        singleLine = true,
        cursorBrush = SolidColor(c.signature),
        decorationBox = { inner ->
            Row(
                Modifier.padding(horizontal = GestSpacing.lg).defaultMinSize(minHeight = 48.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
            ) {
                // The placeholder is drawn beneath the inner text only while the value is empty.
                // weight(1f) lets the trailing content keep its own width.
                Box(Modifier.weight(1f)) {
                    if (value.isEmpty()) Text(placeholder, style = GestType.body, color = c.textTertiary)
                    inner()
                }
                trailing?.invoke()
            }
        },
    )
}

/**
 * A full-width provider button. The dark flag picks the palette, the border and the icon size
 * together.
 */
@Composable
private fun SocialButton(
    dark: Boolean,
    label: String,
    iconRes: Int,
    buttonEnabled: Boolean,
    testTag: String,
    onClick: () -> Unit,
) {
    val c = it.selvitro.gest.ui.theme.GestTheme.colors
    // With dark true, the button is black with white text and no border. With dark false, it is
    // white with light-palette text and a hairline border.
    val bg = if (dark) Color.Black else Color.White
    val fg = if (dark) Color.White else GestColor.light.textPrimary
    Row(
        Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 50.dp)
            .alpha(if (buttonEnabled) 1f else 0.5f)
            .background(bg, RoundedCornerShape(GestRadius.lg))
            .then(if (dark) Modifier else Modifier.border(GestBorder.hairline, c.borderStrong, RoundedCornerShape(GestRadius.lg)))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = buttonEnabled,
                onClick = onClick,
            )
            .testTag(testTag)
            .semantics { contentDescription = label },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Provider mark: Apple 17dp / Google 18dp.
        Image(
            painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(if (dark) 17.dp else 18.dp),
        )
        // Small gap between the provider mark and the label, both centred in the row.
        Spacer(Modifier.width(GestSpacing.sm))
        Text(label, style = GestType.bodySemibold, color = fg)
    }
}
