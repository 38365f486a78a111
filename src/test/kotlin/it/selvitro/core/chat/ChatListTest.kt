package it.selvitro.core.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import it.selvitro.core.model.ChatContactCard
import it.selvitro.core.model.ChatThreadCard
import it.selvitro.core.model.ChatThreadsResponse
import it.selvitro.gest.testing.withHostActivity
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat list pieces over a caller's [ChatClient]: load, refresh (and its failure), open. */
@RunWith(RobolectricTestRunner::class)
class ChatListTest {
    private val rule = createComposeRule()

    @get:Rule
    val chain: RuleChain = withHostActivity(rule)

    private val anna = ChatContactCard("driver", "op1", "d7", "Anna Autista")
    private var reply: ChatThreadsResponse? = ChatThreadsResponse(listOf(anna), listOf(ChatThreadCard("t1", "Casa Rossi", "A che ora arrivate?")))
    private val client = object : ChatClient {
        override suspend fun chatThreads() = reply ?: throw IOException("Server non raggiungibile")
    }
    private val data = mutableStateOf<ChatThreadsResponse?>(null)
    private val error = mutableStateOf<String?>(null)
    private val loading = mutableStateOf(false)
    private val refreshing = mutableStateOf(false)

    @Test
    fun loadsRefreshesAndKeepsTheListOnAFailedRefresh() {
        runBlocking { reloadChatList(client, data, error, loading) }
        assertEquals("t1", data.value!!.threads.single().id)

        reply = null
        val refresh = ChatListRefreshAction(CoroutineScope(Dispatchers.Unconfined), refreshing, client, data, error, loading)
        refresh()
        assertEquals("Server non raggiungibile", error.value)
        assertEquals("t1", data.value!!.threads.single().id)
        assertFalse(refreshing.value || loading.value)

        reply = ChatThreadsResponse(listOf(anna), emptyList())
        refresh()
        assertEquals(null, error.value)
        assertEquals(emptyList<ChatThreadCard>(), data.value!!.threads)
    }

    @Test
    fun aTapOpensTheThreadOrANewChatWithAContact() {
        runBlocking { loadChatList(client, data, error, loading) }
        val target = mutableStateOf<ChatOpenTarget?>(null)
        rule.setContent { Box { ChatListBoxContent(24.dp, data.value!!, target) } }
        rule.onNodeWithText("Casa Rossi").performClick()
        assertEquals(ChatOpenTarget.Thread("t1"), target.value)
        rule.onNodeWithText("Nuova chat").performClick()
        rule.onNodeWithText("Anna Autista").performClick()
        assertEquals(ChatOpenTarget.Contact(anna), target.value)
    }
}
