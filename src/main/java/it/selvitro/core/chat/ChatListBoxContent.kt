/*
 * Renders the chat list body from one ChatThreadsResponse: a new-chat menu built from the
 * contacts, then either an empty state or one row per thread. Nothing is opened here. Each click
 * callback only writes a ChatOpenTarget into the shared openTarget state, and the caller reacts to
 * that value.
 */
package it.selvitro.core.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.model.ChatThreadsResponse

/**
 * Both paddings come after verticalScroll, so they become space inside the scrolled content. For
 * example, a bottomInset of 24dp gives a 40dp gap under the last row.
 */
@Composable
internal fun BoxScope.ChatListBoxContent(
    bottomInset: Dp,
    response: ChatThreadsResponse,
    openTarget: MutableState<ChatOpenTarget?>,
) {
    // Contenuto scrollabile del PullToRefreshBox: menu nuova chat e lista delle conversazioni.
          Column(
              Modifier
                  .fillMaxSize()
                  .verticalScroll(rememberScrollState())
                  .padding(16.dp)
                  .padding(bottom = bottomInset),
              verticalArrangement = Arrangement.spacedBy(10.dp),
          ) {
              // The menu is shown even with no threads, which is what the empty-state hint points
              // the user to.
              NewChatMenu(response.contacts) { openTarget.value = ChatOpenTarget.Contact(it) }
              if (response.threads.isEmpty()) {
                  BkEmptyState(
                      Icons.Filled.Forum,
                      "Nessuna conversazione",
                      Modifier.padding(top = 40.dp),
                      "Inizia dal bottone qui sopra: il destinatario riceve una notifica.",
                  )
              } else {
                  // Rows keep the response order. Each click captures only thread.id, so the
                  // thread is opened by id rather than by the row object.
                  response.threads.forEach { thread ->
                      ThreadRow(thread) { openTarget.value = ChatOpenTarget.Thread(thread.id) }
                  }
              }
          }
}
