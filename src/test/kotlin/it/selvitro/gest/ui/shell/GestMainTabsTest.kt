/*
 * Drives MainActivity through AppRobot to check the shell: each tab's own navigation stack and the
 * back order, menu pages opened by key, the home without an organization and its create flow, and
 * the update banner whose button hands a download to the installer. The private wrappers only
 * forward to AppRobot. The update test has StubServers offer a newer build before sign-in, waits
 * until Robolectric records a started activity, then inspects that intent.
 */
package it.selvitro.gest.ui.shell

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import it.selvitro.gest.R
import it.selvitro.gest.testing.AppRobot
import it.selvitro.gest.testing.appRule
import it.selvitro.stubs.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A getter, so the application context is fetched on each use and string resources resolve against
 * the running test's application.
 */
private val ctx get() = ApplicationProvider.getApplicationContext<Context>()

/** From MainActivity: tabs and back, menu pages by key, no organization, update banner and its download. */
@RunWith(RobolectricTestRunner::class)
class GestMainTabsTest {
    @get:Rule
    val rule = appRule()
    private val app = AppRobot(rule)

    private fun waitFor(tag: String? = null, text: String? = null) = app.waitFor(tag, text)
    private fun signIn(email: String, password: String) = app.signIn(email, password)
    private fun waitForTabs() = app.waitForTabs()
    private fun tab(t: GestTab) = app.tab(t)
    private fun back() = app.back()

    @Test
    fun tabsKeepTheirStacksAndBackPopsThenGoesHomeThenLeaves() {
        signIn("host@selvitro.test", "gest-host-1")
        waitForTabs()
        tab(GestTab.Home).assertIsSelected()
        tab(GestTab.Menu).performClick()
        waitFor(tag = "menu-cleaning")
        // Cleaning opens on top of the Menu tab's own stack, not as a new root.
        rule.onNodeWithTag("menu-cleaning").performScrollTo().performClick()
        waitFor(tag = "cleaning-create-fab")
        // Reselecting keeps the page; switching away and back restores the tab's own stack.
        tab(GestTab.Menu).performClick()
        tab(GestTab.Home).performClick()
        tab(GestTab.Home).assertIsSelected()
        tab(GestTab.Menu).performClick()
        // After Home and back, the Menu tab still shows cleaning on top of its stack.
        rule.onNodeWithTag("cleaning-create-fab").assertExists()
        // Deeper → pop, another tab's root → Home, Home's root → leave.
        back()
        waitFor(tag = "menu-cleaning")
        tab(GestTab.Menu).assertIsSelected()
        back()
        // Lets the switch to Home settle before the selection is checked.
        rule.waitForIdle()
        tab(GestTab.Home).assertIsSelected()
        // At Home's root the activity is still alive. Only the next back finishes it.
        assertFalse(rule.activity.isFinishing)
        back()
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun menuOpensEachPageByKey() {
        signIn("host@selvitro.test", "gest-host-1")
        waitForTabs()
        tab(GestTab.Menu).performClick()
        waitFor(tag = "menu-profile")
        // Each entry that menuEntries(false) returns must have a node tagged menu- plus its key.
        menuEntries(false).forEach { rule.onNodeWithTag("menu-${it.key}").assertExists() }
        // A business page by key (MenuPage), then one with its own route (MenuToday).
        rule.onNodeWithTag("menu-reviews").performScrollTo().performClick()
        // The reviews page is recognised by its average. Back returns to the menu list.
        waitFor(tag = "reviews-average")
        back()
        waitFor(tag = "menu-today")
        rule.onNodeWithTag("menu-today").performScrollTo().performClick()
        waitFor(tag = "today-prev")
    }

    @Test
    fun withoutAnOrganizationTheHomeOffersToCreateOne() {
        signIn("noorg@selvitro.test", "gest-noorg-1")
        // The title comes from string resources, so the check follows the app's own text.
        waitFor(text = ctx.getString(R.string.noorg_title))
        rule.onNodeWithText(ctx.getString(R.string.noorg_create)).performClick()
        waitFor(tag = "create-org-name-input")
        // A blank name is refused: the submit stays disabled.
        rule.onNodeWithTag("create-org-name-input").performTextInput("   ")
        rule.onNodeWithTag("create-org-submit-button").assertIsNotEnabled()
        // performTextInput adds to the three spaces already typed, so the submitted name carries
        // leading blanks, and the submit accepts it.
        rule.onNodeWithTag("create-org-name-input").performTextInput("Case al Lago")
        rule.onNodeWithTag("create-org-submit-button").performClick()
        // The home reloads with the new organization: its dashboard replaces the no-org view.
        waitFor(tag = "home-hero")
        rule.onNodeWithText(ctx.getString(R.string.noorg_title)).assertDoesNotExist()
    }

    @Test
    fun aNewerVersionShowsTheUpdateBanner() {
        // The newer build 11, named 1.1, is offered before sign-in, ahead of the screen that shows
        // the banner.
        StubServers.offerUpdate(11, "1.1")
        signIn("host@selvitro.test", "gest-host-1")
        waitFor(tag = "gest-update-banner")
        rule.onNodeWithText("Versione 1.1 pronta per il download.").assertExists()
        // "Aggiorna" downloads the APK and hands it to the installer.
        rule.onNodeWithTag("gest-update-button").performClick()
        // The download finishes later. peekNextStartedActivity leaves the intent queued, so
        // nextStartedActivity below can still take it.
        app.until { assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) }
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The APK is handed over as a FileProvider content URI, with a file name built from the
        // offered version code 11.
        assertEquals("content://it.selvitro.gest.fileprovider/updates/gest-11.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        // Without the read grant, the receiving installer could not open that content URI.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}

