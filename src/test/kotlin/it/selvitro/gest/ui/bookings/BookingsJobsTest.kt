/*
 * Drives the whole app from MainActivity through Compose semantics: the bookings list with paging,
 * offline retry and filters, the new-booking sheet's validation and server refusal, and the
 * detail's actions and contact links. AppRobot signs in and navigates, and the helpers here find
 * the list, wait for spinners to end and work dropdown pickers. StubServers settings such as page
 * size and offline mode are changed before the screen that reads them loads. Waits allow up to 15
 * s because loads run in background work that the test cannot idle directly.
 */
package it.selvitro.gest.ui.bookings

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import it.selvitro.gest.testing.AppRobot
import it.selvitro.gest.testing.appRule
import it.selvitro.gest.ui.shell.GestTab
import it.selvitro.stubs.StubServers
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** From MainActivity: the bookings list, a new booking, the detail's actions. */
@RunWith(RobolectricTestRunner::class)
class BookingsJobsTest {
    @get:Rule
    val rule = appRule()
    private val app = AppRobot(rule)

    private fun tag(t: String) = rule.onNodeWithTag(t)
    /**
     * The list is found as the only node offering scroll-to-index; onNode fails if more than one
     * node matches.
     */
    private fun list() = rule.onNode(hasScrollToIndexAction())

    /** Scrolls the list until [m] shows (rows of a page still loading come later). */
    private fun scrollTo(m: SemanticsMatcher) = rule.waitUntil(15_000) { runCatching { list().performScrollToNode(m) }.isSuccess }

    /** The detail's action under way (its spinner) has ended. */
    private fun settled() = rule.waitUntil(15_000) {
        // Any node carrying progress-bar range info counts as a running spinner; the wait ends
        // only when none is left.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty()
    }

    /** Taps the detail's action [t]: its button leaves and the reload ends. */
    private fun act(t: String) {
        // The order matters: waiting for the button to leave and then for the spinners to end
        // keeps the next act from tapping while the reload still runs.
        tag(t).performScrollTo().performClick()
        app.gone(t)
        settled()
    }

    /** A picker row showing [title]. */
    private fun picker(title: String) =
        hasText(title) and hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.EditableText)

    /** A picker row (label [from]) set to [to]. */
    private fun pick(from: String, to: String) {
        rule.onNode(picker(from)).performScrollTo().performClick()
        // The option is looked for inside the popup so that the row behind it with the same text
        // is not matched.
        rule.onNode(hasText(to) and hasAnyAncestor(isPopup())).performClick()
    }

    private fun openBookings() {
        app.signIn()
        app.waitForTabs()
        app.tab(GestTab.Bookings).performClick()
    }

    @Test
    fun listRetriesOfflinePagesOnScrollFiltersByChipAndSheet() {
        app.signIn()
        app.waitForTabs()
        // With 11 rows per page, the 13 bookings need two pages: 11 first and then 2 more, loaded
        // on scroll.
        StubServers.setBookingsPageSize(11)
        // Going offline before the tab opens makes the first load fail, which shows the
        // no-connection state and its retry button.
        StubServers.setOffline(true)
        app.tab(GestTab.Bookings).performClick()
        app.waitFor(text = "Nessuna connessione")
        StubServers.setOffline(false)
        rule.onNodeWithText("Riprova").performClick()
        app.waitFor(tag = "booking-row-b-302")
        // Scrolling down fetches the second page (b-205, b-301): the footer counts all 13.
        scrollTo(hasText("13 di 13 prenotazioni"))

        // Scrolling back to the top brings the chips above the rows into reach.
        list().performScrollToIndex(0)
        tag("bookings-chip-pending").performClick()
        app.gone("booking-row-b-302")
        // The pending chip removes b-302 and keeps b-105.
        tag("booking-row-b-105").assertExists()
        // The sheet's filters add to the chip: nothing pending at the villa.
        tag("bookings-filters-button").performClick()
        app.waitFor(tag = "bookings-filter-apply-button")
        // An unset property picker shows the label "Tutte le strutture".
        pick("Tutte le strutture", "Villa sul Garda")
        tag("bookings-filter-apply-button").performClick()
        app.waitFor(text = "Nessuna prenotazione")
        // The sheet's property filter outlives the chip change, so with all statuses the footer
        // counts only the villa's 2 bookings.
        tag("bookings-chip-all").performClick()
        app.waitFor(tag = "booking-row-b-302")
        scrollTo(hasText("2 di 2 prenotazioni"))
    }

    @Test
    fun newBookingNeedsAGuestNameShowsTheServersRefusalThenJoinsTheList() {
        openBookings()
        app.waitFor(tag = "bookings-create-button")
        tag("bookings-create-button").performClick()
        app.waitFor(tag = "create-booking-guest-name")
        // The sheet takes the first property loaded when it opens; opened before the properties
        // came, it names none once they are there, and the host picks one.
        app.until { rule.onNode(hasText("Nessuna struttura", substring = true)).assertDoesNotExist() }
        // The loft is picked only when no picker row already shows it.
        if (rule.onAllNodes(picker("Loft Navigli")).fetchSemanticsNodes().isEmpty()) pick("", "Loft Navigli")
        // With no guest name yet, submit stays disabled.
        tag("create-booking-submit").assertIsNotEnabled()
        tag("create-booking-guest-name").performTextInput("Giulia Bianchi")
        tag("create-booking-phone").performTextInput("+39 333 0001122")
        tag("create-booking-email").performTextInput("giulia@example.com")
        tag("create-booking-price-field").performScrollTo().performTextInput("300")
        // Today → tomorrow at the loft, where b-104 arrives today.
        app.until { tag("create-booking-submit").performScrollTo().assertIsEnabled() }
        tag("create-booking-submit").performClick()
        app.waitFor(tag = "create-booking-error")
        // The server's refusal message shows inside the sheet, and the sheet stays open with what
        // was typed.
        tag("create-booking-error").assertTextEquals("L'alloggio è già occupato in quelle date.")
        pick("Loft Navigli", "Villa sul Garda")
        tag("create-booking-submit").performScrollTo().performClick()
        // The guest-name field disappearing means the sheet closed after a successful create.
        app.gone("create-booking-guest-name")
        scrollTo(hasText("Giulia Bianchi") and hasText("Villa sul Garda"))
    }

    @Test
    fun detailConfirmsMarksPaidSavesNotesCancelsWithReasonAndContactsTheGuest() {
        openBookings()
        app.waitFor(tag = "bookings-chip-pending")
        tag("bookings-chip-pending").performClick()
        app.waitFor(tag = "booking-row-b-105")
        tag("booking-row-b-105").performClick()
        app.waitFor(tag = "booking-detail-confirm")
        act("booking-detail-confirm")
        act("booking-detail-mark-paid")
        tag("booking-detail-notes-editor").performScrollTo().performTextReplacement("Chiede il parcheggio")
        act("booking-detail-notes-save")
        tag("booking-detail-cancel").performScrollTo().performClick()
        tag("booking-cancel-reason").performTextInput("Richiesta dell'ospite")
        // The reason typed here is the text later found appended to the notes.
        tag("booking-cancel-confirm").performClick()
        // The reloaded booking: cancelled, the reason added to the notes, paid.
        app.waitFor(text = "Chiede il parcheggio\nRichiesta dell'ospite")
        // A cancelled booking offers no cancel button.
        tag("booking-detail-cancel").assertDoesNotExist()
        rule.onNodeWithText("paid").assertExists()
        app.back()
        // The list is still filtered to pending, and b-105 no longer matches it.
        app.waitFor(text = "Nessuna prenotazione")
        tag("bookings-chip-cancelled").performClick()
        app.waitFor(tag = "booking-row-b-105")

        // b-104's guest by phone, WhatsApp and email.
        tag("bookings-chip-confirmed").performClick()
        scrollTo(hasTestTag("booking-row-b-104"))
        tag("booking-row-b-104").performClick()
        app.waitFor(tag = "booking-detail-call")
        val targets = listOf("call", "whatsapp", "email").map {
            tag("booking-detail-$it").performScrollTo().performClick()
            // nextStartedActivity takes the intent the tap started; each one must be ACTION_VIEW,
            // and its data URI is collected.
            shadowOf(rule.activity).nextStartedActivity.let { i -> assertEquals(Intent.ACTION_VIEW, i.action); i.dataString }
        }
        assertEquals(listOf("tel:+393471112233", "https://wa.me/393471112233", "mailto:paolo.verdi@example.com"), targets)
        // On a device with no app for the link, the tap leaves the detail as it is.
        shadowOf(rule.activity.application).checkActivities(true)
        tag("booking-detail-call").performScrollTo().performClick()
        tag("booking-detail-call").assertExists()
    }
}
