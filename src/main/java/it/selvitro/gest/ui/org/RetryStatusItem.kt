/*
 * Shows, inside a lazy list item, a warning status view saying the linkable structures could not
 * be read, whose retry action calls refresh on the view model.
 */
package it.selvitro.gest.ui.org

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import it.selvitro.gest.ui.components.GestStatusView

private class RetryStatusItem(vm: OrganizationViewModel) {

    private val vm = vm

    @Composable
    fun LazyItemScope.Content() {
        // Keyed on vm, so the same bound reference is reused across recompositions until the view
        // model changes.
        val onRetry = remember(vm) { vm::refresh }
        GestStatusView(
            icon = Icons.Outlined.WarningAmber,
            title = "Elenco non disponibile",
            message = "Non è stato possibile leggere le strutture collegabili. Riprova.",
            actionTitle = "Riprova",
            onAction = onRetry,
            // Inside a lazy list item the view must not try to fill the available height
            scrollable = false,
        )
    }

}
