/*
 * Shows a centered caption row in a lazy list that states how many conversations the view model
 * currently holds.
 */
package it.selvitro.gest.ui.messages

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import it.selvitro.gest.ui.theme.GestColors
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestType

@Composable
private fun LazyItemScope.ConversationsCountItem(vm: MessagesViewModel, colors: GestColors) {
    // The label comes from conversationsCountLabel given the size of vm.items, so the count
    // matches the view model's current list, not a value the caller passed in.
    Text(
        text = conversationsCountLabel(vm.items.size),
        style = GestType.caption,
        color = colors.textSecondary,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = GestSpacing.lg)
    )
}
