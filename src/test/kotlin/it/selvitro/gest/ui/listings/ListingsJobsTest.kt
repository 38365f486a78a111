/*
 * Tests the listings area end to end from app launch, with the stub servers answering and
 * StubServers.read used to inspect their stored data afterwards. Small helpers find nodes by tag,
 * scroll then click, reveal items in sideways rows by scrolling the enclosing vertical page, and
 * open a card by its lazy-list key. Each test changes something through the UI, then checks both
 * the screen after a reload and the server-side record. The tests cover an edit and publish from
 * home, a validated create, photo add, move and delete through a faked picker, and an import from
 * a link read in a WebView.
 */
package it.selvitro.gest.ui.listings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties.VerticalScrollAxisRange
import androidx.compose.ui.test.SemanticsMatcher.Companion.keyIsDefined
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import it.selvitro.gest.testing.AppRobot
import it.selvitro.gest.testing.appRule
import it.selvitro.stubs.StubServers
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** From MainActivity: the listings list, create, edit and status, photos, import from a link. */
@RunWith(RobolectricTestRunner::class)
class ListingsJobsTest {
    @get:Rule
    val rule = appRule()
    private val app = AppRobot(rule)

    private fun tag(t: String) = rule.onNodeWithTag(t)
    /**
     * performScrollTo runs before every click so that targets below the visible area are reached
     * first.
     */
    private fun click(t: String) = tag(t).performScrollTo().performClick()

    /** A tile or pill in a row that scrolls sideways, far down the page: the page scrolls to it first. */
    private fun reveal(t: String) {
        // Finds the vertical scroll container that holds the target, meaning the node defining
        // VerticalScrollAxisRange with the tag among its descendants.
        val page = rule.onNode(keyIsDefined(VerticalScrollAxisRange) and hasAnyDescendant(hasTestTag(t)))
        // dy is the target's distance below the container's top, both in root coordinates, and
        // scrolling by it brings the target to the container's top edge. For example, a target at
        // y 1800 in a page at y 200 scrolls the page by 1600.
        val dy = tag(t).fetchSemanticsNode().positionInRoot.y - page.fetchSemanticsNode().positionInRoot.y
        page.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, dy) }
    }
    /**
     * Limits the match to nodes inside a dialog, so a node with the same text on the page
     * underneath is not picked.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    /**
     * Vertical position in root coordinates, used to compare the order of rows.
     */
    private fun top(t: String) = tag(t).fetchSemanticsNode().positionInRoot.y

    /** Signed in, Menu → Annunci, the card of [id] opened. */
    private fun openListing(id: String) {
        app.signIn()
        app.waitForTabs()
        app.openMenu("listings")
        openCard(id)
    }

    private fun openCard(id: String) {
        // Waiting for a known card means the list has loaded before any scrolling.
        app.waitFor(tag = "listing-card-p-navigli")
        // Scrolling by item key composes items far down the lazy list, so their tags can then be
        // found.
        rule.onNode(hasScrollToKeyAction()).performScrollToKey(id)
        tag("listing-card-$id").performClick()
        // The price field marks the edit screen as open.
        app.waitFor(tag = "listing-edit-price-field")
    }

    @Test
    fun fromHomeAnEditIsSavedAndPublishedThenReadBack() {
        app.signIn()
        app.waitForTabs()
        // Home's listings: filter by a channel in error, sort by occupancy, open one.
        app.waitFor(tag = "home-listings-filter-Errors")
        // The filter pill sits in a sideways row far down the page, so the page is scrolled to it
        // before the click.
        reveal("home-listings-filter-Errors")
        click("home-listings-filter-Errors")
        // With the error filter on, only listings with a channel in error remain.
        tag("home-listing-p-navigli").assertDoesNotExist()
        tag("home-listing-p-trastevere").assertExists()
        click("home-listings-filter-All")
        // The default order puts trastevere above navigli, and sorting by occupancy reverses them.
        assertTrue(top("home-listing-p-trastevere") < top("home-listing-p-navigli"))
        click("home-listings-sort-Occupancy")
        assertTrue(top("home-listing-p-navigli") < top("home-listing-p-trastevere"))
        click("home-listing-p-garda")
        app.waitFor(tag = "listing-edit-price-field")
        tag("listing-edit-price-field").performTextReplacement("195")
        // The title is edited in the separate Dati panel, which closes with listing-dati-done.
        tag("listing-edit-dati").performClick()
        app.waitFor(tag = "listing-edit-title-field")
        tag("listing-edit-title-field").performTextReplacement("Villa Garda Lago")
        tag("listing-dati-done").performClick()
        click("listing-section-Tipo di struttura")
        // The type menu is opened through its current value's content description, then B&B is
        // picked.
        rule.onNode(hasContentDescription("Tipo: Villa")).performScrollTo().performClick()
        rule.onNodeWithText("B&B").performClick()
        click("listing-edit-save-button")
        // The save button disappearing is taken as the save having finished.
        app.gone("listing-edit-save-button")
        // Paused → "Pubblica", confirmed in the dialog.
        click("listing-edit-status-button")
        inDialog("Pubblica").performClick()
        // After publishing, the button offers to pause instead.
        app.waitFor(text = "Metti in pausa")

        app.back()
        app.openMenu("listings")
        // openCard is used here instead of openListing because the session is already signed in.
        openCard("p-garda")
        // The price, title, type and status must all survive a fresh load of the card.
        tag("listing-edit-price-field").assertTextEquals("195")
        rule.onNodeWithText("Villa Garda Lago").assertExists()
        click("listing-section-Tipo di struttura")
        rule.onNode(hasContentDescription("Tipo: B&B")).assertExists()
        tag("listing-edit-status-button").assertTextEquals("Metti in pausa")
        // Only the touched fields were sent: the tourist tax the form shows as 0 stays unset.
        assertEquals(null, StubServers.read { s -> s.properties.first { it.id == "p-garda" }.listing.touristTax })
    }

    @Test
    fun aNewListingNeedsATitleAndAValidPriceThenOpens() {
        app.signIn()
        app.waitForTabs()
        app.openMenu("listings")
        app.waitFor(tag = "listings-create-fab")
        tag("listings-create-fab").performClick()
        app.waitFor(tag = "create-listing-title")
        // Submit stays disabled until a title and a valid price are present.
        tag("create-listing-submit").assertIsNotEnabled()
        tag("create-listing-title").performTextInput("Baita Cervinia")
        tag("create-listing-city").performTextInput("Cervinia")
        // Even with the comma read as a decimal separator, 12,x is not a number, so the price
        // error shows.
        tag("create-listing-price").performScrollTo().performTextInput("12,x")
        rule.onNodeWithText("Prezzo non valido.").assertExists()
        tag("create-listing-submit").assertIsNotEnabled()
        tag("create-listing-price").performTextReplacement("150")
        tag("create-listing-submit").assertIsEnabled().performClick()
        // The new listing opens; back on the reloaded list its card is there.
        app.waitFor(tag = "listing-edit-price-field")
        // The new listing opens straight into its edit screen with the entered price.
        tag("listing-edit-price-field").assertTextEquals("150")
        rule.onNodeWithText("Baita Cervinia").assertExists()
        app.back()
        // The server assigns the new id, so it is read from the stub data in order to find the
        // card.
        val id = StubServers.read { s -> s.properties.first { it.title == "Baita Cervinia" }.id }
        app.waitFor(tag = "listing-card-p-navigli")
        rule.onNode(hasScrollToKeyAction()).performScrollToKey(id)
        tag("listing-card-$id").assertExists()
    }

    @Test
    fun photosAreAddedFromThePickerMovedAndDeleted() {
        openListing("p-navigli")
        // Returns the file names of p-navigli's stored photos in order. It is re-read on every
        // call, so the waits see new data.
        val photos = { StubServers.read { s -> s.properties.first { it.id == "p-navigli" }.photos.map { it.substringAfterLast('/') } } }
        // The picker's answer: a content Uri of a real small JPEG.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        val picked = Uri.parse("content://picker.test/photo/1")
        // Robolectric's content resolver will serve these bytes for the picked Uri.
        shadowOf(rule.activity.contentResolver).registerInputStream(picked, ByteArrayInputStream(jpeg.toByteArray()))
        reveal("listing-photo-add")
        click("listing-photo-add")
        // The add tap started the picker for a result, and the test answers it with RESULT_OK and
        // the picked Uri as data.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        app.waitFor(tag = "listing-photo-2")
        // The two seeded photos sit at 0 and 1, so the upload lands at index 2.
        val added = photos()[2]
        val bytes = StubServers.read { it.files.getValue("p-navigli/$added") }
        // The stored file must keep a .jpg name and begin with the JPEG start-of-image bytes FF
        // D8.
        assertTrue(added.endsWith(".jpg") && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte())

        tag("listing-photo-0").performClick()
        // Moving the first photo right swaps it with the second.
        inDialog("Sposta a destra").performClick()
        // The resulting order is 2.png, 1.png, then the upload.
        rule.waitUntil(5_000) { photos() == listOf("2.png", "1.png", added) }
        tag("listing-photo-2").performClick()
        inDialog("Elimina").performClick()
        // Elimina is tapped in a dialog twice before the photo goes away.
        inDialog("Elimina").performClick()
        app.gone("listing-photo-2")
        rule.waitUntil(5_000) { photos() == listOf("2.png", "1.png") }
    }

    @Test
    fun aLinkIsReadOnTheDeviceAndTheChosenFieldsMakeANewHouse() {
        app.signIn()
        app.waitForTabs()
        app.openMenu("listings")
        app.waitFor(tag = "listings-import")
        tag("listings-import").performClick()
        app.waitFor(tag = "import-link")
        tag("import-link").performTextInput("https://www.booking.com/hotel/it/baita.html")
        tag("import-read").performClick()
        // The stand-in asks for a device read: the page's WebView answers the extractor's script,
        // polled after its first interval.
        app.waitFor(tag = "device-read-web")
        rule.mainClock.advanceTimeBy(1_500)
        // Waits until the WebView has evaluated the extractor script and left a callback to
        // answer.
        rule.waitUntil(15_000) { app.webViews().any { shadowOf(it).lastEvaluatedJavascriptCallback != null } }
        val web = app.webViews().single()
        // The WebView must have loaded exactly the link that was entered.
        assertEquals("https://www.booking.com/hotel/it/baita.html", shadowOf(web).lastLoadedUrl)
        // The image URLs are built on StubServers.base, so they point at the stub storage.
        val img = "${StubServers.base}/storage/v1/object/public/photos/baita"
        val html = """<html><head><title>x</title><meta property="og:title" content="Baita sul lago">
            <meta property="og:description" content="Vista sulle Alpi."><meta property="og:image" content="$img/1.png">
            <meta property="og:image" content="$img/2.png"></head></html>"""
        // The script's result is a JSON object with ready, url and the page HTML, and
        // JsonPrimitive escapes the HTML into a string.
        val page = """{"ready":true,"url":"https://www.booking.com/hotel/it/baita.html","html":${JsonPrimitive(html)}}"""
        // The whole object is encoded once more as a JSON string, the form in which
        // evaluateJavascript hands back its result. The callback runs on the UI thread.
        rule.runOnUiThread { shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(JsonPrimitive(page).toString()) }

        app.waitFor(tag = "import-preview")
        tag("import-preview").performScrollToNode(hasTestTag("import-skip-description"))
        // Skipping the description leaves the title as the only field taken from the page.
        tag("import-skip-description").performClick()
        // One field, the title, plus the two og:image entries give the summary's counts.
        tag("import-summary").assertTextEquals("1 campo e 2 foto per la casa nuova")
        tag("import-apply").performClick()
        app.waitFor(tag = "import-done-button")
        tag("import-done-button").performClick()
        app.waitFor(tag = "listing-photo-1")
        // The new house opens with the imported title.
        rule.onNodeWithText("Baita sul lago").assertExists()
        tag("listing-edit-dati").performClick()
        app.waitFor(tag = "listing-edit-description")
        // Empty: only its placeholder shows.
        tag("listing-edit-description").assertTextEquals("Descrizione", "")
    }
}
