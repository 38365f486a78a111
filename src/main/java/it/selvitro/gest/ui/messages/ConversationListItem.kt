/*
 * Renders one inbox conversation as a padded card row inside a lazy list, picking the entry out of
 * items by index.
 */
package it.selvitro.gest.ui.messages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import it.selvitro.gest.data.model.InboxItemDTO
import it.selvitro.gest.ui.theme.GestSpacing

@Composable
private fun LazyItemScope.ConversationListItem(items: List<InboxItemDTO>, index: Int, onOpen: (InboxItemDTO) -> Unit) {
    // Throws if index is outside items, so the caller must pass a valid position.
    val dto = items[index]
    Box(
        Modifier.padding(horizontal = GestSpacing.xl).padding(bottom = GestSpacing.lg)
    ) {
        // The click reports the same dto that was rendered.
        ConversationCardRow(dto, onClick = { onOpen(dto) })
    }
}
