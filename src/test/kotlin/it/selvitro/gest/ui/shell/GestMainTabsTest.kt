package it.selvitro.gest.ui.shell

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import it.selvitro.gest.MainActivity
import it.selvitro.gest.R
import it.selvitro.gest.testing.AppRobot
import it.selvitro.gest.testing.appRule
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.stubs.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private val ctx get() = ApplicationProvider.getApplicationContext<Context>()

/** Issue 6 from MainActivity: tabs and back, menu pages by key, no organization, update banner. */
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
        rule.onNodeWithTag("menu-cleaning").performScrollTo().performClick()
        waitFor(tag = "cleaning-create-fab")
        // Reselecting keeps the page; switching away and back restores the tab's own stack.
        tab(GestTab.Menu).performClick()
        tab(GestTab.Home).performClick()
        tab(GestTab.Home).assertIsSelected()
        tab(GestTab.Menu).performClick()
        rule.onNodeWithTag("cleaning-create-fab").assertExists()
        // Deeper → pop, another tab's root → Home, Home's root → leave.
        back()
        waitFor(tag = "menu-cleaning")
        tab(GestTab.Menu).assertIsSelected()
        back()
        rule.waitForIdle()
        tab(GestTab.Home).assertIsSelected()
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
        menuEntries(false).forEach { rule.onNodeWithTag("menu-${it.key}").assertExists() }
        // A business page by key (MenuPage), then one with its own route (MenuToday).
        rule.onNodeWithTag("menu-reviews").performScrollTo().performClick()
        waitFor(tag = "reviews-average")
        back()
        waitFor(tag = "menu-today")
        rule.onNodeWithTag("menu-today").performScrollTo().performClick()
        waitFor(tag = "today-prev")
    }

    @Test
    fun withoutAnOrganizationTheHomeOffersToCreateOne() {
        signIn("noorg@selvitro.test", "gest-noorg-1")
        waitFor(text = ctx.getString(R.string.noorg_title))
        rule.onNodeWithText(ctx.getString(R.string.noorg_create)).performClick()
        waitFor(tag = "create-org-name-input")
        // A blank name is refused: the submit stays disabled.
        rule.onNodeWithTag("create-org-name-input").performTextInput("   ")
        rule.onNodeWithTag("create-org-submit-button").assertIsNotEnabled()
        rule.onNodeWithTag("create-org-name-input").performTextInput("Case al Lago")
        rule.onNodeWithTag("create-org-submit-button").performClick()
        // The home reloads with the new organization: its dashboard replaces the no-org view.
        waitFor(tag = "home-hero")
        rule.onNodeWithText(ctx.getString(R.string.noorg_title)).assertDoesNotExist()
    }

    @Test
    fun aNewerVersionShowsTheUpdateBanner() {
        StubServers.offerUpdate(11, "1.1")
        signIn("host@selvitro.test", "gest-host-1")
        waitFor(tag = "gest-update-banner")
    }
}

/** The placeholder page of a menu entry: the profile's one offers sign-out behind a confirmation. */
@RunWith(RobolectricTestRunner::class)
class MenuPlaceholderTest {
    @get:Rule(order = 0)
    val register = TestRule { st, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
                st.evaluate()
            }
        }
    }

    @get:Rule(order = 1)
    val rule: AndroidComposeTestRule<*, ComponentActivity> = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun profilePlaceholderSignsOutAfterConfirming() {
        var loggedOut = 0
        rule.setContent {
            GestTheme { MenuPlaceholderScreen(menuEntry("profile")!!, onBack = {}, onLogout = { loggedOut++ }) }
        }
        rule.onNodeWithText(ctx.getString(R.string.placeholder_coming_title)).assertExists()
        rule.onNodeWithText(ctx.getString(R.string.logout_confirm)).performClick()
        rule.onNodeWithText(ctx.getString(R.string.logout_confirm_title)).assertExists()
        assertEquals(0, loggedOut)
        rule.onNode(hasText(ctx.getString(R.string.action_logout)) and hasAnyAncestor(isDialog())).performClick()
        assertEquals(1, loggedOut)
    }
}
