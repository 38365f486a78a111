/*
 * Exercises the messaging screens of the running app against StubServers. It covers unread markers
 * in the inbox, the send flow of a direct conversation, channel threads that are open, closed or
 * failing, and the guest chat opened from a booking. Rows are reached by scrolling the lazy list
 * to their tag before acting on them. Background changes are awaited with waitUntil polls of up to
 * 15 seconds.
 */
package it.selvitro.gest.ui.messages

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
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

/** From MainActivity: the inbox, a direct conversation, OTA threads, the guest chat overlay. */
@RunWith(RobolectricTestRunner::class)
class MessagesJobsTest {
    @get:Rule
    val rule = appRule()
    private val app = AppRobot(rule)

    private fun tag(t: String) = rule.onNodeWithTag(t)
    /**
     * Scrolls the first scrollable list until the row with this id is composed, then returns a
     * fresh finder for it. Rows of a lazy list that are off screen are not in the semantics tree
     * until scrolled to.
     */
    private fun row(id: String) = rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasTestTag("inbox-row-$id"))
        .let { tag("inbox-row-$id") }

    /**
     * A substring match on the content description, so it catches both the singular and plural
     * unread wording.
     */
    private val unread = hasContentDescription("non lett", substring = true)

    /**
     * Signs in with the default account, opens the messages tab and waits for the first channel
     * row; the tests below all start from here.
     */
    private fun openInbox() {
        app.signIn()
        app.waitForTabs()
        app.tab(GestTab.Messages).performClick()
        app.waitFor(tag = "inbox-row-ota-1")
    }

    @Test
    fun inboxCountsUnreadUntilTheConversationIsRead() {
        openInbox()
        // OTA linked at the seed: its threads are listed and no notice shows.
        tag("inbox-ota-unavailable").assertDoesNotExist()
        tag("inbox-row-ota-1").assert(unread)
        row("c-2").assert(!unread)
        // The description carries the count, which is exactly one unread here.
        row("c-1").assert(hasContentDescription("1 messaggio non letto", substring = true)).performClick()
        app.waitFor(text = "Buongiorno, a che ora posso arrivare?")
        app.back()
        // Read now: the inbox reloads in the background.
        rule.waitUntil(15_000) { runCatching { row("c-1").assert(!unread) }.isSuccess }
    }

    @Test
    fun aSentMessageLeavesItsPendingStateAndIsThereOnReopening() {
        openInbox()
        row("c-1").performClick()
        app.waitFor(text = "Buongiorno, a che ora posso arrivare?")
        // An empty input keeps send disabled.
        tag("conversation-send-button").assertIsNotEnabled()
        tag("conversation-input-field").performTextInput("Dalle 15 in poi")
        tag("conversation-send-button").assertIsEnabled().performClick()
        val sent = hasContentDescription("Tu: Dalle 15 in poi.")
        // The sent message is matched by its description. Finding it while no pending label
        // remains shows the pending entry was replaced by the sent one.
        rule.waitUntil(15_000) { rule.onAllNodes(sent).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Invio…").assertDoesNotExist()
        app.back()
        // Reopened after going back, the conversation must still show the message.
        row("c-1").performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(sent).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun otaThreadsTakeRepliesButNotWhenClosedAndShowTheirError() {
        openInbox()
        row("ota-1").performClick()
        app.waitFor(text = "Can we leave our luggage until 3 pm?")
        // The send button of a channel thread is found by its description, not by a tag.
        val send = rule.onNodeWithContentDescription("Invia")
        send.assertIsNotEnabled()
        tag("ota-reply").performTextInput("Certo, nessun problema")
        send.performClick()
        app.waitFor(text = "Certo, nessun problema")
        // After a reply on an open thread the reply box stays available.
        tag("ota-reply").assertExists()
        app.back()
        row("ota-2").performClick()
        app.waitFor(text = "I need to cancel, sorry.")
        // A thread closed by the channel shows a notice and has no reply box.
        rule.onNodeWithText("Conversazione chiusa dal canale", substring = true).assertExists()
        tag("ota-reply").assertDoesNotExist()
        app.back()
        // With StubServers offline, opening a thread must end in its error state.
        StubServers.setOffline(true)
        row("ota-1").performClick()
        app.waitFor(tag = "ota-thread-error")
    }

    @Test
    fun aBookingsGuestChatOpensOverTheTabsWithItsLinkToCopyAndShare() {
        app.signIn()
        app.waitForTabs()
        app.tab(GestTab.Bookings).performClick()
        app.waitFor(tag = "booking-row-b-302")
        // b-104 can be below the fold, so the bookings list is scrolled to it first.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasTestTag("booking-row-b-104"))
        tag("booking-row-b-104").performClick()
        app.waitFor(tag = "booking-guest-chat")
        tag("booking-guest-chat").performScrollTo().performClick()
        app.waitFor(tag = "guest-chat-close")
        // The booking's conversation c-1, with the link the stand-in made for it.
        val url = "${StubServers.base}/chat/c-1"
        app.waitFor(text = "Buongiorno, a che ora posso arrivare?")
        // The link is shown as text, copied to the clipboard on tap, and handed to a share
        // chooser.
        rule.onNodeWithText(url).assertExists()
        tag("guest-link-copy").performClick()
        rule.onNodeWithText("Copiato").assertExists()
        val clip = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(url, clip.primaryClip!!.getItemAt(0).text)
        tag("guest-link-share").performClick()
        // The chooser intent wraps the real send intent in EXTRA_INTENT, and that intent carries
        // the link as EXTRA_TEXT.
        val shared = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(url, shared.getStringExtra(Intent.EXTRA_TEXT))
        tag("guest-chat-close").performClick()
        // Closing waits until the overlay leaves the tree; the booking detail underneath must
        // still be there.
        rule.waitUntil(15_000) { rule.onAllNodes(hasTestTag("guest-chat-close")).fetchSemanticsNodes().isEmpty() }
        tag("booking-detail-title").assertExists()
    }
}
