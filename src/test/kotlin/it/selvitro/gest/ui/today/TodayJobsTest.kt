/*
 * Drives the day screen from MainActivity. It covers the day's rows and sync errors while stepping
 * between dates, and the guest dossier, whose edits autosave after a pause and are read back from
 * the server. It also covers the documents, city tax and cleaning steps, and the contact actions.
 * today() opens the day through the menu and waits for b-104. saved() advances the main looper's
 * clock until a "Salvato alle" label appears. Contact taps are checked through the intents that
 * Robolectric records for the activity.
 */
package it.selvitro.gest.ui.today

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import it.selvitro.gest.testing.AppRobot
import it.selvitro.gest.testing.appRule
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** From MainActivity: the day's stays, the guest's dossier (autosave, documents, tax, cleaning), contacts and chat. */
@RunWith(RobolectricTestRunner::class)
class TodayJobsTest {
    @get:Rule
    val rule = appRule()
    private val app = AppRobot(rule)

    private fun today() {
        app.signIn()
        app.waitForTabs()
        app.openMenu("today")
        // The b-104 row marks the first day's list as loaded.
        app.waitFor(tag = "today-row-b-104")
    }

    /**
     * Unlike onNodeWithTag, this does not fail when the node is absent, so it can be polled inside
     * waitUntil.
     */
    private fun exists(tag: String) = rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    /** Lets the autosave's pause pass (again, until the change that starts it is in), then waits for the stand-in's answer. */
    private fun saved() = rule.waitUntil(10_000) {
        // idleFor moves the main looper's clock forward by 800 ms, so delayed work such as the
        // autosave pause runs without real waiting. Repeating it covers a pause that restarts
        // after a late change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        // The label carries the save time after its fixed words, hence the substring match.
        rule.onAllNodes(hasText("Salvato alle", substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun shows(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theDayShowsArrivalsDeparturesInHouseAndSyncErrorsDayByDay() {
        today()
        // The first day shows b-103, b-202 and a sync error for one property's Vrbo feed.
        listOf("today-row-b-103", "today-row-b-202", "today-sync-error-p-trastevere-vrbo").forEach { rule.onNodeWithTag(it).assertExists() }
        rule.onNodeWithTag("today-next").performClick()
        // The next day keeps b-104 but no longer has b-103.
        rule.waitUntil(10_000) { !exists("today-row-b-103") && exists("today-row-b-104") }
        rule.onNodeWithText("Operazioni del giorno").assertExists()
        rule.onNodeWithTag("today-prev").performClick()
        // The first tap returns to the starting day and the second goes one day before it.
        rule.onNodeWithTag("today-prev").performClick()
        // Yesterday b-202 arrived and b-103 was in house.
        rule.waitUntil(10_000) { exists("today-row-b-103") && exists("today-row-b-202") }
        rule.onNodeWithText("Operazioni del giorno").assertExists()
        rule.onNodeWithTag("today-date").performClick()
        // Tapping the date opens the view of all of today's operations.
        app.waitFor(text = "Tutte le operazioni di oggi")
    }

    @Test
    fun guestDetailsSaveAfterThePauseAndComeBackFromTheStandIn() {
        app.signIn()
        app.waitForTabs()
        // The home's today module opens the same day screen.
        app.tap("home-today-open")
        app.tap("today-row-b-104")
        // The read-back expects exactly the typed text, so these fields start empty for b-104.
        rule.onNodeWithTag("today-guest-name-b-104").performTextInput("Paolo Verdi")
        rule.onNodeWithTag("today-phone-b-104").performTextInput("+39 347 1112233")
        rule.onNodeWithTag("today-email-b-104").performTextInput("paolo@example.com")
        // Both time fields share one tag. Index 0 is set to 18:00 and index 1 to 10:30, each
        // through its picker option.
        rule.onAllNodesWithTag("today-time-b-104")[0].performScrollTo().performClick()
        app.tap("today-time-b-104-18:00")
        rule.onAllNodesWithTag("today-time-b-104")[1].performScrollTo().performClick()
        app.tap("today-time-b-104-10:30")
        app.tap("today-step-keysHanded")
        saved()
        // Back to the list, to another day and back: the day is read again from the stand-in.
        app.back()
        rule.onNodeWithTag("today-next").performClick()
        rule.onNodeWithTag("today-prev").performClick()
        app.tap("today-row-b-104")
        rule.onNodeWithTag("today-guest-name-b-104").assertTextEquals("Paolo Verdi")
        rule.onNodeWithTag("today-phone-b-104").assertTextEquals("+39 347 1112233")
        rule.onNodeWithTag("today-email-b-104").assertTextEquals("paolo@example.com")
        rule.onAllNodesWithTag("today-time-b-104")[0].assertTextEquals("18:00")
        rule.onAllNodesWithTag("today-time-b-104")[1].assertTextEquals("10:30")
        // The keys-handed step is a toggle and is still on after the day is reloaded.
        rule.onNodeWithTag("today-step-keysHanded").assertIsOn()
    }

    @Test
    fun documentsTaxAndCleaningStepsReachTheStandIn() {
        today()
        app.tap("today-row-b-104")
        app.tap("today-docs-view")
        app.waitFor(tag = "guest-docs-verify")
        // The seed's lead guest (position 0) shows as "Ospite 1", with the identity card and its photo.
        rule.onNodeWithText("Carta d'identità · CA12345AB").assertExists()
        rule.onNodeWithTag("guest-docs-photo-0-0").assertExists()
        rule.onNodeWithTag("guest-docs-verify").performClick()
        // Once the documents are confirmed, the button offers to undo the confirmation.
        app.waitFor(text = "Annulla conferma")
        rule.onNodeWithTag("guest-docs-close").performClick()
        shows("ospiti inviati · confermati")
        // The city tax: "Registra incasso" marks it collected.
        shows("da incassare")
        app.tap("today-tax-collect")
        // Collecting the tax shows the same "Salvato alle" label, so the save is awaited before
        // the new status is read.
        saved()
        shows("incassati")
        // Once the tax is collected, its collect action is no longer offered.
        rule.onNodeWithTag("today-tax-collect").assertDoesNotExist()
        // Today's cleaning at the property moves on one step, as the stand-in now has it.
        app.tap("today-dossier-clean-cl-1")
        // Polls until the cleaning's own node carries the "In corso" status.
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("today-dossier-clean-cl-1") and hasText("In corso")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theGuestIsReachedByPhoneWhatsAppMailAndTheGuestChat() {
        today()
        app.tap("today-row-b-103")
        // The activity's shadow records each started intent, and nextStartedActivity takes them
        // one at a time.
        val started = shadowOf(rule.activity)
        fun opened(tag: String): Intent {
            app.tap(tag)
            return started.nextStartedActivity
        }
        // The dial intent's URI carries the number, and schemeSpecificPart removes the scheme
        // before comparing.
        opened("today-contact-Chiama").let { assertEquals(Intent.ACTION_DIAL to "+4915123456789", it.action to it.data!!.schemeSpecificPart) }
        // WhatsApp gets the same number, without its plus, as a wa.me link.
        assertEquals("https://wa.me/4915123456789", opened("today-contact-WhatsApp").data.toString())
        // Mail goes out as ACTION_SENDTO, with the guest's address as the URI's scheme-specific
        // part.
        opened("today-contact-Email").let { assertEquals(Intent.ACTION_SENDTO to "anna.s@guest.airbnb.example", it.action to it.data!!.schemeSpecificPart) }
        // The guest chat link (POST bookings/b-103/guest-chat) opens the chat overlay.
        app.tap("today-guest-chat")
        // The chat overlay is recognised by its close control.
        app.waitFor(tag = "guest-chat-close")
    }
}
