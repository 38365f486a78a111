/*
 * Lazy-list item body that renders the message at the given index as a Bubble.
 */
package it.selvitro.core.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import it.selvitro.core.model.ChatMessageCard

@Composable
internal fun LazyItemScope.ChatThreadItemContent(index: Int, items: List<ChatMessageCard>) {
    Bubble(items[index])
}
