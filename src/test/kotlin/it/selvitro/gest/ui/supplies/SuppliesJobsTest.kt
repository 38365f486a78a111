/*
 * Drives the supplies page from MainActivity: rows filtered by category segment, quantities
 * stepped, an item created and another deleted, with each change checked both on screen and on the
 * server. serverQuantities reads the server through the app's own GestAppGraph.api after idling
 * the main looper. low finds a row's SOTTO SCORTA badge in the unmerged tree, and field picks the
 * create sheet's inputs by their order. The 2000dp-tall screen qualifier applies, and rows and the
 * FAB are clicked without being scrolled to first.
 */
package it.selvitro.gest.ui.supplies

import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.data.api.supplies
import it.selvitro.gest.testing.AppRobot
import it.selvitro.gest.testing.appRule
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** From MainActivity against the stand-ins: supplies by category, create, adjust, delete. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class SuppliesJobsTest {
    @get:Rule
    val rule = appRule()
    private val app = AppRobot(rule)

    /** What the server holds once the app's queued work has run, through the app's own client. */
    private fun serverQuantities(): Map<String, Double> {
        // Runs the pending main-looper work first, so requests the app has queued are sent before
        // the read.
        shadowOf(Looper.getMainLooper()).idle()
        // runBlocking holds the test thread until the list arrives. Items become a map from id to
        // quantity.
        return runBlocking { GestAppGraph.api.supplies() }.items.associate { it.id to it.quantity }
    }

    /**
     * The badge sits inside the row's merged node, so the search runs in the unmerged tree for a
     * text node whose ancestor is the tagged row.
     */
    private fun low(id: String) = rule.onNode(hasAnyAncestor(hasTestTag("supply-row-$id")) and hasText("SOTTO SCORTA"), useUnmergedTree = true)

    /** The create sheet's fields, in the order of their placeholders. */
    private fun field(placeholder: String) =
        rule.onAllNodes(hasSetTextAction())[listOf("Nome", "Categoria", "Quantità", "Unità", "Soglia minima").indexOf(placeholder)]

    @Test
    fun suppliesByCategoryAreCreatedAdjustedAndDeleted() {
        app.signIn()
        app.waitForTabs()
        app.openMenu("supplies")
        app.waitFor(tag = "supply-row-sup-2")
        rule.onNodeWithText("Scorte").assertExists()
        low("sup-2").assertExists()
        low("sup-1").assertDoesNotExist()
        // sup-3 is in the lavanderia category, so it only appears once that segment is chosen.
        // sup-1 then disappears.
        rule.onNodeWithTag("supply-row-sup-3").assertDoesNotExist()
        rule.onNodeWithTag("supplies-segment-lavanderia").performClick()
        app.waitFor(tag = "supply-row-sup-3")
        rule.onNodeWithTag("supply-row-sup-1").assertDoesNotExist()

        // Taps queue up; the newest quantity is the one that lands.
        repeat(2) { rule.onNodeWithTag("supply-plus-sup-3").performClick() }
        rule.onNodeWithTag("supply-minus-sup-3").performClick()
        // From 2.5, two steps up and one down give 3.5, shown with a decimal comma at once, before
        // any server reply.
        rule.onNodeWithTag("supply-qty-sup-3", useUnmergedTree = true).assertTextEquals("3,5")
        // The server is polled for up to 15 seconds, since the queued writes land after the screen
        // has already changed.
        rule.waitUntil(15_000) { serverQuantities()["sup-3"] == 3.5 }

        // An empty name is refused; a new item lands in the category shown.
        rule.onNodeWithTag("supplies-create-fab").performClick()
        app.waitFor(tag = "supplies-create-submit")
        // With the name still empty, the submit is disabled.
        rule.onNodeWithTag("supplies-create-submit").assertIsNotEnabled()
        field("Nome").performTextReplacement("Ammorbidente")
        field("Quantità").performTextReplacement("2")
        field("Unità").performTextReplacement("l")
        field("Soglia minima").performTextReplacement("3")
        rule.onNodeWithTag("supplies-create-submit").performClick()
        // The server gives the new item the id sup-1001. A quantity of 2 under a minimum of 3
        // marks it as low.
        app.waitFor(tag = "supply-row-sup-1001")
        low("sup-1001").assertExists()

        // Delete behind a confirmation.
        rule.onNodeWithTag("supply-row-sup-3").performTouchInput { longClick() }
        rule.onNodeWithText("Elimina").performClick()
        rule.onNodeWithTag("supplies-delete-confirm").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithTag("supply-row-sup-3").fetchSemanticsNodes().isEmpty() }
        // The row leaves the screen first. The server check confirms that the delete was actually
        // sent.
        rule.waitUntil(15_000) { "sup-3" !in serverQuantities() }
    }
}
