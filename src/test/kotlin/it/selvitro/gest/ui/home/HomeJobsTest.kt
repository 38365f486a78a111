/*
 * Runs the dashboard from app launch with the stub servers behind it, and every test starts from
 * home(). One test checks each module's figures and that its link opens the right page and comes
 * back. Another performs to-do actions (assign, resync, done, postpone) and switches tabs to
 * confirm the server kept them. The last stops the servers and pulls to refresh, expecting an
 * error while the dashboard stays on screen. Waits go by tag or text because the modules load
 * independently.
 */
package it.selvitro.gest.ui.home

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import it.selvitro.gest.testing.AppRobot
import it.selvitro.gest.testing.appRule
import it.selvitro.gest.ui.home.todo.todoKey
import it.selvitro.gest.ui.shell.GestTab
import it.selvitro.stubs.StubServers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** From MainActivity: the dashboard's modules and pages, the to-do actions, refresh and the API down. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    @get:Rule
    val rule = appRule()
    private val app = AppRobot(rule)

    private fun home() {
        app.signIn()
        app.waitForTabs()
        app.waitFor(tag = "home-todo")
    }

    /** Opens a module's page through its link, then comes back to the dashboard. */
    private fun opens(link: String, page: String, scroll: Boolean = true) {
        // With scroll false the node is clicked where it is. This is for links the caller has
        // already brought into view.
        if (scroll) app.tap(link) else rule.onNodeWithTag(link).performClick()
        app.waitFor(tag = page)
        app.back()
        // Waiting for the link again confirms the dashboard is back before the next step runs.
        app.waitFor(tag = link)
    }

    @Test
    fun dashboardShowsTheStandInsFiguresAndOpensEachModulesPage() {
        home()
        // Each module loads on its own.
        app.waitFor(tag = "home-today-call-b-104")
        // The arrivals tab label must contain its count of 1.
        rule.onNodeWithTag("home-today-tab-arrivals").assertTextContains("1", substring = true)
        app.waitFor(tag = "stay-bar-b-202")
        // The vrbo channel card must show the word Errore from the seeded data.
        rule.onNodeWithTag("home-channel-vrbo").assertTextContains("Errore", substring = true)
        app.waitFor(text = "1 da leggere")
        app.waitFor(text = "4 recensioni")
        // The week's grid scrolls sideways inside the page: bring its footer into view first.
        rule.onNodeWithTag("stay-footer").performScrollTo()
        // The bar is clicked without scrolling because the footer scroll has already brought it
        // into view.
        opens("stay-bar-b-104", "booking-detail-title", scroll = false)
        // Switching the occupancy range to 60 must change the caption to match.
        app.tap("home-occupancy-60")
        rule.onNodeWithTag("home-occupancy-caption").assertTextContains("60 giorni", substring = true)

        opens("home-channels-open", "channel-card-p-trastevere")
        opens("home-earnings-open", "earnings-total")
        opens("home-reviews-open", "reviews-average")
        // The week calendar leads to the calendar screen instead of a module page, so it isn't
        // routed through opens().
        app.tap("home-week-calendar")
        app.waitFor(tag = "calendar-title")
    }

    @Test
    fun todoActionsChangeTheStandInAndLeaveTheList() {
        home()
        // The sync card's key joins kind, property, channel and the date from todayRome(). That is
        // why it is computed here and not written as a literal.
        val sync = "home-todo-card-" + todoKey("sync", "p-trastevere", "vrbo", todayRome().toString())
        // The cards of every module are in before the first tap, so none moves under it.
        listOf(sync, "home-todo-card-pending-b-105", "home-todo-card-docs-b-203").forEach { app.waitFor(tag = it) }
        app.waitFor(text = "1 da leggere")
        // Assign today's cleaning: PATCH cleaning/cl-1, the home reloads without the card.
        app.tap("home-todo-primary-assign-cl-1")
        app.waitFor(tag = "home-todo-assignee")
        rule.onNodeWithTag("home-todo-assignee").performTextInput("Rosa")
        rule.onNodeWithTag("home-todo-perform").performClick()
        // gone waits up to 10 seconds for the card to leave once the home reloads.
        app.gone("home-todo-card-assign-cl-1", 10_000)
        // Resync the channel in error: POST channels/ch-4/sync, the card shows the new attempt.
        app.tap(sync.replace("-card-", "-primary-"))
        app.waitFor(tag = "home-todo-perform")
        rule.onNodeWithTag("home-todo-perform").performClick()
        app.waitFor(text = "Sincronizzazione avviata. L'avviso sparisce appena il calendario risponde.")
        rule.onNodeWithText("Chiudi").performClick()
        // The old attempt time must disappear from the card, which shows the card was refreshed
        // after the resync.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("ultimo tentativo 06:00", substring = true)).fetchSemanticsNodes().isEmpty() }
        // Done and postponed (to tomorrow, the picker's default) leave the list.
        app.tap("home-todo-done-pending-b-105")
        app.tap("home-todo-postpone-docs-b-203")
        // Confirming without picking a date keeps the picker's default.
        rule.onNodeWithTag("home-todo-postpone-confirm").performClick()
        app.gone("home-todo-card-pending-b-105", 10_000)
        app.gone("home-todo-card-docs-b-203", 10_000)
        // A fresh dashboard reads the states back from the stand-in.
        app.tab(GestTab.Calendar).performClick()
        app.tab(GestTab.Home).performClick()
        // After the reload, the done counter reads 1.
        app.waitFor(text = "Fatti oggi: 1")
        rule.onNodeWithTag("home-todo-card-pending-b-105").assertDoesNotExist()
        rule.onNodeWithTag("home-todo-card-docs-b-203").assertDoesNotExist()
        rule.onNodeWithTag("home-todo-card-assign-cl-1").assertDoesNotExist()
        // The sync card is still there because the resync only starts a new attempt.
        rule.onNodeWithTag(sync).assertExists()
    }

    @Test
    fun pullToRefreshKeepsTheDashboardAndReportsTheServerDown() {
        home()
        // With the servers stopped, the refresh cannot reach the API.
        StubServers.stop()
        rule.onNodeWithTag("home-hero").performTouchInput { swipeDown() }
        app.waitFor(text = "Nessuna connessione. Controlla la rete e riprova.")
        // The hero remains, so a failed refresh does not replace the loaded dashboard with an
        // error screen.
        rule.onNodeWithTag("home-hero").assertExists()
    }
}
