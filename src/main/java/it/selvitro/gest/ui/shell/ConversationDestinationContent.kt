/*
 * Shows one guest conversation: the MessagesConversation route's id, guest name and property title
 * are decoded from the back-stack entry and passed to ConversationScreen. The MessagesViewModel
 * lives in the MessagesRoot entry's store under the key "inbox", so it outlives this destination
 * and is shared with any screen using that owner and key. Back pops the stack and refresh goes to
 * that view model.
 */
package it.selvitro.gest.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.ui.messages.ConversationScreen
import it.selvitro.gest.ui.messages.MessagesViewModel

/**
 * Content lambda for [MessagesConversation].
 *
 * Decodes the route from the back-stack entry and shares the "inbox"
 * [MessagesViewModel] scoped to the [MessagesRoot] entry.
 */
internal class ConversationDestinationContent(private val nav: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val route = backStackEntry.toRoute<MessagesConversation>()

        // getBackStackEntry throws if no MessagesRoot entry is on the back stack, so this
        // destination must be opened above it.
        val parentEntry = remember(backStackEntry) {
            nav.getBackStackEntry<MessagesRoot>()
        }
        val vm = viewModel<MessagesViewModel>(
            viewModelStoreOwner = parentEntry,
            key = "inbox",
        ) {
            MessagesViewModel(GestAppGraph.api)
        }
        val id = route.id
        val guestName = route.guestName
        val propertyTitle = route.propertyTitle
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        val onRefresh = remember(vm) { vm::refresh }
        ConversationScreen(
            id,
            guestName,
            propertyTitle,
            onBack,
            onRefresh,
        )
    }
}
