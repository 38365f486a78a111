/*
 * Runs the cleaning board end to end from app launch under Robolectric. AppRobot handles sign-in,
 * menu navigation and waits, while the stub servers answer the API calls. One test walks the flow
 * in order: a status badge cycles, an uncovered check-out is scheduled, and a task is created
 * through the sheet with its validation. A fresh board must then show every change read back from
 * the server. The h2000dp qualifier gives a 2000dp-tall screen, so more of the board is laid out
 * at once.
 */
package it.selvitro.gest.ui.cleaning

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import it.selvitro.gest.testing.AppRobot
import it.selvitro.gest.testing.appRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** From MainActivity against the stand-ins: the cleaning board. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class CleaningJobsTest {
    @get:Rule
    val rule = appRule()
    private val app = AppRobot(rule)

    /**
     * Matches text anywhere inside one task's tagged node. The unmerged tree is needed because
     * merged semantics would fold the child texts into the card.
     */
    private fun inTask(id: String, text: String) =
        rule.onNode(hasAnyAncestor(hasTestTag("cleaning-task-$id")) and hasText(text), useUnmergedTree = true)

    @Test
    fun checkoutsAreScheduledTasksCreatedWithAnAssigneeAndStatusesCycle() {
        app.signIn()
        app.waitForTabs()
        app.openMenu("cleaning")
        // Seeing cl-1 means the board has loaded, and the assertion that follows requires cl-3 to
        // be absent from it.
        app.waitFor(tag = "cleaning-task-cl-1")
        rule.onNodeWithTag("cleaning-task-cl-3").assertDoesNotExist()

        // The status badge cycles da fare → in corso, saved on the server.
        rule.onNodeWithTag("cleaning-status-cl-2").performScrollTo().performClick()
        // The same badge is checked again after a reload at the end, so this step also ends up
        // proving the server save.
        rule.onNodeWithTag("cleaning-status-cl-2").assertTextEquals("IN CORSO")

        // Navigli's guest leaving in 3 days has no cleaning yet: scheduling one covers it.
        rule.onNodeWithText("CHECK-OUT SENZA PULIZIA").assertExists()
        // The schedule button is tagged by booking id. Once the task exists, the button for that
        // booking must disappear.
        rule.onNodeWithTag("cleaning-schedule-b-104").performScrollTo().performClick()
        app.waitFor(tag = "cleaning-task-cl-1001")
        rule.onNodeWithTag("cleaning-schedule-b-104").assertDoesNotExist()

        // A new task at Trastevere, assigned at creation; a bad cost holds the sheet.
        rule.onNodeWithTag("cleaning-create-fab").performClick()
        app.waitFor(tag = "cleaning-create-submit")
        rule.onNodeWithTag("cleaning-create-property").performClick()
        rule.onNode(hasText("Casa Trastevere") and hasAnyAncestor(isPopup())).performClick()
        rule.onNodeWithTag("cleaning-create-assignee").performTextReplacement("Marta")
        // A non-numeric cost shows the inline error and disables submit while the sheet stays
        // open.
        rule.onNodeWithTag("cleaning-create-cost").performTextReplacement("tanti")
        rule.onNodeWithText("Costo non valido.").assertExists()
        rule.onNodeWithTag("cleaning-create-submit").assertIsNotEnabled()
        // Replacing the cost with a valid number clears the error, so submit can go through.
        rule.onNodeWithTag("cleaning-create-cost").performTextReplacement("55")
        rule.onNodeWithTag("cleaning-create-notes").performTextReplacement("Vetri e terrazzo")
        rule.onNodeWithTag("cleaning-create-date").assertExists()
        rule.onNodeWithTag("cleaning-create-submit").performClick()
        app.waitFor(tag = "cleaning-task-cl-1002")

        // Read back from a fresh board.
        app.back()
        app.openMenu("cleaning")
        app.waitFor(tag = "cleaning-task-cl-1002")
        // Property, assignee and notes must each appear inside the new task's own card, not merely
        // somewhere on screen.
        listOf("Casa Trastevere", "Marta", "Vetri e terrazzo").forEach { inTask("cl-1002", it).assertExists() }
        // The scheduled task shows the property of the booking it covers.
        inTask("cl-1001", "Loft Navigli").assertExists()
        rule.onNodeWithTag("cleaning-status-cl-2").assertTextEquals("IN CORSO")
    }
}
