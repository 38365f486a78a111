/*
 * Drives MainActivity through its authentication flows under Robolectric, with StubServers
 * answering the auth and API calls. Each test starts on the login screen that appRule launches and
 * acts through test tags. Results are checked on screen with AppRobot waits, and in persisted
 * state through a fresh GoTrueAuthStore over the same SessionStore. Social sign-in is finished by
 * hand: the test reads the authorize URL the app opened and asks StubServers for its redirect
 * without following it. It then feeds that callback back either to the WebView client or to the
 * activity as a new intent.
 */
package it.selvitro.gest.ui.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.assertWidthIsAtLeast
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.platform.app.InstrumentationRegistry
import it.selvitro.core.auth.AuthState
import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.core.auth.SessionStore
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.R
import it.selvitro.gest.testing.AppRobot
import it.selvitro.gest.testing.appRule
import it.selvitro.stubs.StubServers
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * A getter rather than a stored value, so each access asks for the application context of the test
 * that is running.
 */
private val ctx get() = ApplicationProvider.getApplicationContext<Context>()

/** From MainActivity against the stand-ins: sign in, social sign-in, reset, sign up, sign out. */
@RunWith(RobolectricTestRunner::class)
class SignInJobsTest {
    // Launches the activity before each test and also serves as the Compose rule for node lookups.
    @get:Rule
    val rule = appRule()
    private val app = AppRobot(rule)

    /** What a restart finds: a new auth store reading the saved session. */
    private fun savedState() = GoTrueAuthStore(SessionStore(ctx), StubServers.base, "anon").state.value

    // Recreates the activity through the underlying ActivityScenarioRule, so in-memory UI state is
    // rebuilt while whatever SessionStore saved remains.
    private fun restart() = (rule.activityRule as ActivityScenarioRule<*>).scenario.recreate()

    /** The stand-in's answer to an authorize URL, not followed: the app callback it redirects to. */
    private fun redirectOf(url: String) = (URL(url).openConnection() as HttpURLConnection)
        .apply { instanceFollowRedirects = false }.getHeaderField("Location")

    @Test
    fun emailSignInIsKeptAndAnExpiredTokenIsRefreshed() {
        // Only the email is filled in, so submit must stay disabled until a password is typed.
        rule.onNodeWithTag("login-email-field").performTextInput("host@selvitro.test")
        rule.onNodeWithTag("login-submit-button").performScrollTo().assertIsNotEnabled()
        // The field is cleared first because performTextInput appends, and without clearing the
        // retry would send both passwords joined together.
        fun submit(password: String) {
            rule.onNodeWithTag("login-password-field").performTextClearance()
            rule.onNodeWithTag("login-password-field").performTextInput(password)
            rule.onNodeWithTag("login-submit-button").performScrollTo().performClick()
        }
        // A wrong password comes first: the error must show and the form must stay usable for the
        // second attempt.
        submit("sbagliata")
        app.waitFor(tag = "login-error")
        submit("gest-host-1")
        app.waitForTabs()
        // Checked through a new store, which proves the session was written and not only held in
        // memory.
        assertEquals(AuthState.LoggedIn, savedState())
        restart()
        app.waitForTabs()
        // The API refuses the old access token: one refresh and the page still loads.
        StubServers.expireTokens("host@selvitro.test")
        // Opening reviews makes an API call with the refused token. Reaching reviews-average, with
        // the state still LoggedIn afterwards, shows the refresh succeeded and did not sign the
        // user out.
        app.openMenu("reviews")
        app.waitFor(tag = "reviews-average")
        assertEquals(AuthState.LoggedIn, GestAppGraph.auth.state.value)
    }

    @Test
    fun appleInTheWebSheetAndGoogleInACustomTabSignIn() {
        // This provider opens a dialog that holds a WebView and loads the authorize URL in it.
        rule.onNodeWithTag("login-apple-button").performScrollTo().performClick()
        rule.waitForIdle()
        // The WebView is found by walking the dialog's decor view with webView() below.
        val web = ShadowDialog.getLatestDialog().window!!.decorView.webView()!!
        val apple = shadowOf(web).lastLoadedUrl
        // The URL is passed as the assertion message, so a failure shows what was actually loaded.
        assertTrue(apple, apple.startsWith("${StubServers.base}/auth/v1/authorize?provider=apple"))
        val back = Uri.parse(redirectOf(apple))
        // Handing the redirect to shouldOverrideUrlLoading imitates the WebView reaching the app
        // callback. It runs on the UI thread, where WebView calls belong.
        rule.runOnUiThread { web.webViewClient.shouldOverrideUrlLoading(web, request(back)) }
        app.waitForTabs()

        // Signs out through the auth graph to get back to the login screen for the second
        // provider.
        GestAppGraph.auth.logout()
        rule.onNodeWithTag("login-google-button").performScrollTo().performClick()
        // This provider starts an external activity instead; Robolectric records it, and its data
        // is the authorize URL.
        val google = shadowOf(rule.activity).nextStartedActivity.data.toString()
        assertTrue(google, google.startsWith("${StubServers.base}/auth/v1/authorize?provider=google"))
        val callback = Intent(Intent.ACTION_VIEW, Uri.parse(redirectOf(google)))
        // The callback is delivered as a new intent to the activity that is already running.
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, callback) }
        app.waitForTabs()
    }

    @Test
    fun passwordResetIsSentOrFails() {
        rule.onNodeWithTag("login-email-field").performTextInput("host@selvitro.test")
        // The reset is sent without typing in the reset form, relying on the email already entered
        // on the login screen.
        rule.onNodeWithTag("login-forgot-password").performScrollTo().performClick()
        rule.onNodeWithTag("reset-send").performClick()
        app.waitFor(tag = "reset-sent")
        rule.onNodeWithText(ctx.getString(R.string.action_done)).performClick()
        rule.waitForIdle()
        // With StubServers stopped the second send fails at the network, and reset_failed must
        // show.
        StubServers.stop()
        rule.onNodeWithTag("login-forgot-password").performScrollTo().performClick()
        rule.onNodeWithTag("reset-send").performClick()
        app.waitFor(text = ctx.getString(R.string.reset_failed))
    }

    /** Native graphics: text is measured with its font, as on a device (the house name's width). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun signUpCreatesTheAccountAndTheHouse() {
        // Every field and toggle is scrolled into view before acting, because wizard steps can sit
        // off screen.
        fun type(tag: String, text: String) = rule.onNodeWithTag(tag).performScrollTo().performTextInput(text)
        fun tap(tag: String) = rule.onNodeWithTag(tag).performScrollTo().performClick()
        fun next() = rule.onNodeWithTag("wizard-continue").performClick()
        val email = "anna@selvitro.test"
        // Toggling the login mode opens the sign-up wizard.
        tap("login-toggle-mode")
        type("wizard-first-name", "Anna"); type("wizard-last-name", "Neri"); type("wizard-phone", "333 1234567")
        // The steps in order: identity and role, a house count of one, house 0's title and city,
        // then credentials with the terms accepted. Each next() advances exactly one step.
        tap("wizard-role-owner"); next()
        tap("wizard-count-1"); next()
        type("wizard-house-title-0", "Casa sul Lago"); type("wizard-house-city-0", "Como"); next()
        type("wizard-email", email); type("wizard-password", "Segreta12"); tap("wizard-terms"); next()
        app.waitFor(tag = "wizard-code")
        // The verification code is read from StubServers for this email.
        type("wizard-code", StubServers.signupCode(email)!!)
        next()
        app.waitFor(tag = "wizard-channels-0")
        // Continuing from the channels step without linking anything reaches the done page, which
        // shows house 0's channels.
        next()
        app.waitFor(tag = "wizard-done-channels-0")
        // The house's name keeps a readable width: its channels line does not take it.
        rule.onNodeWithText("Casa sul Lago").assertWidthIsAtLeast(60.dp)
        next()
        app.waitForTabs()
        app.openMenu("listings")
        // The house created by the wizard shows among the listings.
        app.waitFor(text = "Casa sul Lago")
        // Signed out from Profilo, "Registrati" starts a new sign-up.
        app.back()
        app.openMenu("profile")
        app.waitFor(tag = "profile-logout-button")
        tap("profile-logout-button")
        rule.onNodeWithTag("profile-logout-confirm").performClick()
        app.waitFor(tag = "login-submit-button")
        tap("login-toggle-mode")
        // A new sign-up must restart at the first step with empty fields, so the earlier wizard's
        // input is not carried over after sign-out.
        rule.onNodeWithTag("wizard-title").assertTextEquals("Piacere, chi sei?")
        rule.onNodeWithTag("wizard-first-name").assertTextEquals("")
    }

    @Test
    fun signOutGoesBackToTheLoginAndForgetsTheSession() {
        // This account has no organization, so it lands on the noorg page instead of the tabs.
        app.signIn("noorg@selvitro.test", "gest-noorg-1")
        app.waitFor(text = ctx.getString(R.string.noorg_title))
        rule.onNodeWithText(ctx.getString(R.string.noorg_logout)).performScrollTo().performClick()
        // Limited to a node with a dialog ancestor, so the click hits the confirmation button
        // rather than other text with the same label.
        rule.onNode(hasText(ctx.getString(R.string.action_logout)) and hasAnyAncestor(isDialog())).performClick()
        app.waitFor(tag = "login-submit-button")
        // The saved session is cleared, and after recreate the app opens on the login again.
        assertEquals(AuthState.LoggedOut, savedState())
        restart()
        app.waitFor(tag = "login-submit-button")
    }
}

/**
 * Depth-first search: returns this view if it is a WebView, otherwise the first WebView among a
 * ViewGroup's children in child order, or null if there is none.
 */
private fun View.webView(): WebView? =
    this as? WebView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).webView() } }

/** The WebView's navigation to [url] after the server's redirect. */
private fun request(url: Uri) = object : WebResourceRequest {
    override fun getUrl() = url
    // Only getUrl matters to the client here; the rest describe a main-frame GET redirect with no
    // user gesture.
    override fun isForMainFrame() = true
    override fun isRedirect() = true
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
