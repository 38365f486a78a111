package it.selvitro.gest.testing

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.core.auth.SessionStore
import it.selvitro.gest.MainActivity
import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.GestConfig
import it.selvitro.gest.ui.shell.GestTab
import it.selvitro.stubs.StubServers
import kotlinx.coroutines.runBlocking
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Points the app at freshly seeded stand-in servers. */
private fun freshStandIns() {
    System.setProperty(GestConfig.SERVER_PROPERTY, StubServers.start())
    StubServers.reset()
}

/** MainActivity's rule, with the app pointed at freshly seeded stand-in servers. */
fun appRule(): AndroidComposeTestRule<*, MainActivity> {
    freshStandIns()
    return createAndroidComposeRule<MainActivity>()
}

/** The app's auth store, signed out, on freshly seeded stand-in servers. */
fun standInAuth(): GoTrueAuthStore {
    freshStandIns()
    return GoTrueAuthStore(SessionStore(ApplicationProvider.getApplicationContext()), GestConfig.gotrueBase, GestConfig.ANON_KEY)
}

/** The app's API client, signed in as [email] to freshly seeded stand-in servers (for view-model tests). */
fun standInApi(email: String = "host@selvitro.test", password: String = "gest-host-1"): GestApi {
    val auth = standInAuth()
    runBlocking { auth.login(email, password) }
    return GestApi(auth, GestConfig.apiBase)
}

/** [rule] around a compose rule whose host activity is not in the app's manifest: registered before it starts. */
fun withHostActivity(rule: TestRule): RuleChain = RuleChain.outerRule { base, _ ->
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    base
}.around(rule)

/** Drives the app as a user would: sign in, open tabs and menu pages, wait for what shows. */
class AppRobot(val rule: AndroidComposeTestRule<*, MainActivity>) {
    fun waitFor(tag: String? = null, text: String? = null, timeoutMs: Long = 15_000) = rule.waitUntil(timeoutMs) {
        // Replies of the app's network calls are posted to the main looper: let them run.
        shadowOf(Looper.getMainLooper()).idle()
        (if (tag != null) rule.onAllNodesWithTag(tag) else rule.onAllNodesWithText(text!!))
            .fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits until [check] passes, running the main looper between tries. */
    fun until(timeoutMs: Long = 15_000, check: () -> Unit) = rule.waitUntil(timeoutMs) {
        shadowOf(Looper.getMainLooper()).idle()
        runCatching(check).isSuccess
    }

    /** Waits for [tag], brings it into view unless [scroll] is false, and taps it. */
    fun tap(tag: String, scroll: Boolean = true) {
        waitFor(tag = tag)
        rule.onNodeWithTag(tag).let { if (scroll) it.performScrollTo() else it }.performClick()
    }

    /** Waits until no node has [tag]. */
    fun gone(tag: String, timeoutMs: Long = 15_000) = rule.waitUntil(timeoutMs) {
        rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isEmpty()
    }

    fun signIn(email: String = "host@selvitro.test", password: String = "gest-host-1") {
        rule.onNodeWithTag("login-email-field").performScrollTo().performTextInput(email)
        rule.onNodeWithTag("login-password-field").performScrollTo().performTextInput(password)
        rule.onNodeWithTag("login-submit-button").performScrollTo().performClick()
    }

    /** Signed in: the bottom bar is there. */
    fun waitForTabs() = rule.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        rule.onAllNodesWithContentDescription(GestTab.Menu.label).fetchSemanticsNodes().isNotEmpty()
    }

    fun tab(t: GestTab) = rule.onNodeWithContentDescription(t.label)

    /** Menu tab → the entry with [key]. */
    fun openMenu(key: String) {
        tab(GestTab.Menu).performClick()
        waitFor(tag = "menu-$key")
        rule.onNodeWithTag("menu-$key").performScrollTo().performClick()
    }

    /** The WebViews on screen, in every window (the app's web pages open in dialogs). */
    fun webViews(): List<WebView> {
        fun walk(v: View): List<WebView> =
            if (v is WebView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } }.orEmpty()
        return (listOf(rule.activity.window.decorView) + ShadowDialog.getShownDialogs().mapNotNull { it.window?.decorView }).flatMap(::walk)
    }

    fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
}
