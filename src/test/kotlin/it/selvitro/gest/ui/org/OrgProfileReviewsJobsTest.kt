/*
 * Drives MainActivity through AppRobot against the seeded server. Each page test signs in, waits
 * for the tab bar and opens a menu page by key, then checks what the reviews, organization or
 * profile page shows and that its actions change it. The reviews checks scroll the lazy list to
 * each row and to the footer before asserting, because rows off screen are not composed. The
 * profile test saves its edits, leaves the page and reopens it to read them back. The appearance
 * test recreates the activity and reads the status bar flags.
 */
package it.selvitro.gest.ui.org

import android.view.WindowInsetsController
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import it.selvitro.gest.testing.AppRobot
import it.selvitro.gest.testing.appRule
import it.selvitro.gest.ui.shell.GestTab
import it.selvitro.gest.ui.theme.GestAppearance
import it.selvitro.gest.ui.theme.GestAppearanceStore
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** From MainActivity against the stand-ins: reviews, organization, profile, appearance (sign-out: SignInJobsTest). */
@RunWith(RobolectricTestRunner::class)
class OrgProfileReviewsJobsTest {
    @get:Rule
    val rule = appRule()
    private val app = AppRobot(rule)

    /**
     * Every page test starts here. The tab bar is awaited before openMenu, so the menu entry is
     * only looked for once the shell is showing.
     */
    private fun open(key: String) {
        app.signIn()
        app.waitForTabs()
        app.openMenu(key)
    }

    /** Scrolls the reviews list to each of [rows], then checks its footer. */
    private fun reviews(vararg rows: String, footer: String) {
        // The reviews list is taken to be the single node with a scroll-to-index action. onNode
        // fails if none or several match.
        val list = rule.onNode(hasScrollToIndexAction())
        // performScrollToNode fails when no item matches, so a missing review id fails here,
        // before the footer is read.
        rows.forEach { list.performScrollToNode(hasTestTag("review-row-$it")) }
        list.performScrollToNode(hasTestTag("reviews-footer"))
        rule.onNodeWithTag("reviews-footer").assertTextEquals(footer)
    }

    /**
     * The filter pills live inside the scrolled list, so each one is brought into view before it
     * is clicked by its text. onNodeWithText then needs exactly one node with that text.
     */
    private fun filter(pill: String) =
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(pill)).also { rule.onNodeWithText(pill).performClick() }

    @Test
    fun reviewsShowAverageSourcesAndFilterByProperty() {
        open("reviews")
        app.waitFor(tag = "reviews-average")
        // The average is shown with a decimal comma, not a point.
        rule.onNodeWithTag("reviews-average").assertTextEquals("4,6")
        listOf("Airbnb 2", "Booking.com 1", "Vrbo 1").forEach { rule.onNodeWithText(it).assertExists() }
        // The seed's 4 reviews fit the stand-in's first page (20 a page): no page 2 is asked for.
        reviews("r-2", "r-3", "r-1", "r-4", footer = "4 di 4 recensioni")
        // Filtering by one property leaves only r-3 and r-4, and the footer counts just those two.
        filter("Casa Trastevere")
        app.waitFor(tag = "review-row-r-3")
        reviews("r-3", "r-4", footer = "2 di 2 recensioni")
        // r-1 belongs to another property, so after the filter it is absent from the tree, not
        // merely off screen.
        rule.onNodeWithTag("review-row-r-1").assertDoesNotExist()
        // "Tutte" clears the filter. Waiting for r-2 makes sure the full list is back before the
        // footer is checked.
        filter("Tutte")
        app.waitFor(tag = "review-row-r-2")
        reviews("r-1", footer = "4 di 4 recensioni")
    }

    @Test
    fun organizationLinksAnAvailableProperty() {
        open("organization")
        app.waitFor(text = "Monolocale Brera")
        rule.onNodeWithText("Proprietà disponibili").assertExists()
        // Tapping an available property links it. Afterwards nothing is left to link and its row
        // is gone from the list.
        rule.onNodeWithText("Monolocale Brera").performClick()
        app.waitFor(text = "Nessuna struttura da collegare")
        rule.onNodeWithText("Monolocale Brera").assertDoesNotExist()
    }

    @Test
    fun profileEditIsSavedAndReadBackAfterReopening() {
        open("profile")
        app.waitFor(tag = "profile-first-name-field")
        rule.onNodeWithTag("profile-first-name-field").assertTextEquals("Giulia")
        // The payout row is one merged node, so assertTextEquals sees both its label and its
        // status, in that order.
        rule.onNodeWithText("PAYOUT STRIPE").performScrollTo().assertTextEquals("PAYOUT STRIPE", "Attivi")
        val edits = mapOf("first-name" to "Anna", "last-name" to "Verdi", "phone" to "+39 3470000000", "business-name" to "Verdi Case")
        // Values are typed with a space on each side and later expected without them, which checks
        // that the saved fields are trimmed.
        edits.forEach { (f, v) -> rule.onNodeWithTag("profile-$f-field").performScrollTo().performTextReplacement(" $v ") }
        rule.onNodeWithTag("profile-save-button").performScrollTo().performClick()
        app.waitFor(tag = "profile-saved-confirmation")
        // Going back and reopening the page makes the fields show what was loaded again, not what
        // was typed.
        app.back()
        app.openMenu("profile")
        app.waitFor(tag = "profile-first-name-field")
        edits.forEach { (f, v) -> rule.onNodeWithTag("profile-$f-field").assertTextEquals(v) }
    }

    /** The system bars' icons follow the theme: dark icons (light bars) in the light one. */
    private fun lightBars() =
        rule.activity.window.insetsController!!.systemBarsAppearance and WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS != 0

    @Test
    fun appearanceChoiceIsKeptAcrossRestarts() {
        app.signIn()
        app.waitForTabs()
        app.tab(GestTab.Menu).performClick()
        app.waitFor(tag = "menu-appearance-dark")
        // Before any choice is made, the light theme is in effect.
        assertTrue(lightBars())
        rule.onNodeWithTag("menu-appearance-dark").performScrollTo().performClick()
        // A new process starts from the default; the relaunched activity reads the saved choice.
        GestAppearanceStore.current.value = GestAppearance.Light
        (rule.activityRule as ActivityScenarioRule<*>).scenario.recreate()
        // After recreate, only the stored choice can make the theme dark, since the in-memory
        // value was put back to Light. A dark theme clears the light-bars flag.
        rule.waitForIdle()
        assertFalse(lightBars())
    }
}
