/*
 * Channel management UI tests from MainActivity: per-property channel cards, sync and disconnect
 * from a row's dialog, the history, connecting by iCal link with its validation, and direct
 * connect flows that go through a WebView authorization or a hotel and room choice. The channels
 * page is one lazy list keyed by property id. show scrolls a node to the list's top edge so that
 * the buttons below it land on screen, and inCard narrows a tag to one property's card. Results
 * are checked on screen and, for sync and disconnect, in the state StubServers records.
 */
package it.selvitro.gest.ui.channels

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import it.selvitro.gest.testing.AppRobot
import it.selvitro.gest.testing.appRule
import it.selvitro.stubs.StubServers
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** From MainActivity: channels by property, connect by iCal link, direct connect, sync, disconnect, history. */
@RunWith(RobolectricTestRunner::class)
class ChannelsJobsTest {
    @get:Rule
    val rule = appRule()
    private val app = AppRobot(rule)

    private fun tag(t: String) = rule.onNodeWithTag(t)
    /**
     * The same tags repeat in every card; requiring the card as an ancestor limits the match to
     * one property.
     */
    private fun inCard(property: String, t: String) = rule.onNode(hasTestTag(t) and hasAnyAncestor(hasTestTag("channel-card-$property")))
    /**
     * The list is found as the only node offering scroll-to-key.
     */
    private fun list() = rule.onNode(hasScrollToKeyAction())

    /** Scrolls the channels page until [m]'s node (once there) is at the top of it. */
    private fun show(m: SemanticsMatcher): SemanticsNodeInteraction {
        // Tried again as a whole: the page may reload its list between the steps.
        app.until {
            list().performScrollToNode(m)
            // dy is the node's distance below the list's top edge; for a node at y 900 in a list
            // starting at 120, the list scrolls by 780 to bring it to the top.
            val dy = rule.onNode(m).fetchSemanticsNode().positionInRoot.y - list().fetchSemanticsNode().positionInRoot.y
            list().performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, dy) }
        }
        return rule.onNode(m)
    }

    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Signed in, Menu → Canali, scrolled to the card of [property]. */
    private fun openChannels(property: String) {
        app.signIn()
        app.waitForTabs()
        app.openMenu("channels")
        app.waitFor(tag = "channel-card-p-trastevere")
        // Keys are property ids, so scrolling to a key brings that card into view.
        list().performScrollToKey(property)
    }

    /** The connect sheet, for the property titled [title]. */
    private fun openConnectSheet(title: String) {
        show(hasTestTag("channels-connect-button")).performClick()
        app.waitFor(tag = "connect-channel-ical-field")
        tag("connect-channel-property").performClick()
        // Picking the property inside the popup avoids matching a card title with the same text
        // behind it.
        rule.onNode(hasText(title) and hasAnyAncestor(isPopup())).performClick()
    }

    @Test
    fun channelsShowByPropertyAndASyncDisconnectAndTheHistory() {
        openChannels("p-navigli")
        rule.onNode(hasTestTag("channel-row-ch-1") and hasText("Sincronizzato", substring = true)).assertExists()
        // Sync from the row's dialog: the stand-in runs it and the row tells the next run.
        show(hasTestTag("channel-row-ch-1")).performClick()
        tag("channel-dialog-sync").performClick()
        waitForText("Richiesta inviata")
        // read runs the lambda on the servers' state; ch-1 must have two recorded sync runs once
        // the request is sent.
        assertEquals(2, StubServers.read { s -> s.syncRuns.count { it.channelId == "ch-1" } })
        show(hasTestTag("channel-row-ch-2")).performClick()
        tag("channel-dialog-disconnect").performClick()
        // The disconnect is awaited in the servers' channel list, where ch-2 must be gone.
        rule.waitUntil(15_000) { StubServers.read { s -> s.channels.none { it.id == "ch-2" } } }
        // With its channel gone, the card offers reconnect.
        app.until { inCard("p-navigli", "channel-reconnect-button").assertExists() }

        show(hasText("Cronologia connessioni")).performClick()
        app.waitFor(text = "STORICO SYNC")
        // The history shows the message of a failed sync run.
        rule.onNodeWithText("Il link non restituisce un calendario iCal.").assertExists()
    }

    @Test
    fun anIcalLinkConnectsAndOneThatIsNotACalendarAsksToFixIt() {
        openChannels("p-garda")
        openConnectSheet("Villa sul Garda")
        tag("connect-platform-vrbo").performClick()
        tag("connect-channel-submit-button").assertIsNotEnabled()
        // An http link leaves submit disabled, and only the https form enables it.
        tag("connect-channel-ical-field").performTextInput("http://www.vrbo.com/icalendar/g1.ics")
        tag("connect-channel-submit-button").assertIsNotEnabled()
        tag("connect-channel-ical-field").performTextReplacement("https://www.vrbo.com/icalendar/g1.ics")
        tag("connect-channel-submit-button").assertIsEnabled().performClick()
        app.gone("connect-channel-ical-field")
        show(hasAnyAncestor(hasTestTag("channel-card-p-garda")) and hasText("Vrbo") and hasText("Sincronizzato", substring = true))

        // A listing page instead of the calendar export: saved, but the row asks to fix the link.
        openConnectSheet("Villa sul Garda")
        tag("connect-platform-holidu").performClick()
        tag("connect-channel-ical-field").performTextInput("https://www.holidu.it/d/villa-garda")
        tag("connect-channel-submit-button").performClick()
        app.gone("connect-channel-ical-field")
        show(hasTestTag("channel-fix-link-button") and hasAnyAncestor(hasTestTag("channel-card-p-garda")))
        // The marker sits inside a row whose semantics are merged, so it is only found in the
        // unmerged tree.
        rule.onNode(hasTestTag("channel-link-not-calendar") and hasAnyAncestor(hasTestTag("channel-card-p-garda")), useUnmergedTree = true)
            .assertExists()
        inCard("p-garda", "channel-fix-link-button").performClick()
        app.waitFor(tag = "native-fix-close")
    }

    @Test
    fun airbnbAndBookingConnectDirectlyFromTheConnectSheet() {
        openChannels("p-garda")
        // Airbnb from the connect sheet: the web authorization returns to the app, which asks for the listing.
        openConnectSheet("Villa sul Garda")
        tag("connect-platform-airbnb").performClick()
        tag("connect-channel-direct").performScrollTo().performClick()
        app.waitFor(tag = "native-connect")
        tag("native-connect").performClick()
        // The wait ends once some WebView has loaded a URL, meaning the authorization page was
        // opened.
        rule.waitUntil(15_000) { app.webViews().any { shadowOf(it).lastLoadedUrl != null } }
        val web = app.webViews().single()
        // The browser's part: the authorization page answers with a redirect to the return address.
        val page = URL(shadowOf(web).lastLoadedUrl).openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header of the redirect can be read.
        page.instanceFollowRedirects = false
        val returnUrl = page.getHeaderField("Location")
        // Calling onPageStarted with the return URL on the UI thread acts as the WebView arriving
        // there; the app's client picks it up and then asks which listing to use.
        rule.runOnUiThread { shadowOf(web).webViewClient.onPageStarted(web, returnUrl, null) }
        app.waitFor(tag = "native-listing-ab-2222")
        tag("native-listing-ab-2222").performClick()
        // The flow's close control disappearing means the link finished.
        app.gone("native-fix-close")
        show(hasAnyAncestor(hasTestTag("channel-card-p-garda")) and hasText("Airbnb") and hasText("Collegato"))

        // Booking.com: hotel 9001 has two rooms, so it asks which one.
        openConnectSheet("Casa Trastevere")
        tag("connect-platform-booking").performClick()
        tag("connect-channel-direct").performScrollTo().performClick()
        app.waitFor(tag = "native-connect")
        tag("native-connect").performClick()
        app.waitFor(tag = "native-booking-hotel")
        tag("native-booking-hotel").performTextInput("9001")
        tag("native-booking-submit").performClick()
        // Choosing room 900102 completes the link for that room.
        app.waitFor(tag = "native-room-900102")
        tag("native-room-900102").performClick()
        app.gone("native-fix-close")
        show(hasAnyAncestor(hasTestTag("channel-card-p-trastevere")) and hasText("Booking.com") and hasText("Collegato"))
    }
}
