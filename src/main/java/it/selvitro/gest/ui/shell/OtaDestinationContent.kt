/*
 * Shows one OTA thread: the MessagesOta route's id, channel, guest name and closed flag are
 * decoded from the back-stack entry and passed to OtaThreadScreen. The view model comes from the
 * MessagesRoot entry's store under the same "inbox" key that the conversation destination uses, so
 * both reuse one MessagesViewModel instance.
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
import it.selvitro.gest.ui.messages.MessagesViewModel
import it.selvitro.gest.ui.messages.OtaThreadScreen

/**
 * Content lambda for [MessagesOta].
 *
 * Same shape as [ConversationDestinationContent]: decodes the route and
 * shares the "inbox" [MessagesViewModel] scoped to the [MessagesRoot] entry.
 */
internal class OtaDestinationContent(private val nav: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val route = backStackEntry.toRoute<MessagesOta>()

        val parentEntry = remember(backStackEntry) {
            nav.getBackStackEntry<MessagesRoot>()
        }
        val vm = viewModel<MessagesViewModel>(
            viewModelStoreOwner = parentEntry,
            key = "inbox",
        ) {
            // Runs only when that store holds no "inbox" view model yet; later calls return the
            // existing one.
            MessagesViewModel(GestAppGraph.api)
        }
        val id = route.id
        val channel = route.channel
        val guestName = route.guestName
        val closed = route.closed
        // Remembered per nav controller so recomposition hands the screen the same lambda.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        val onRefresh = remember(vm) { vm::refresh }
        OtaThreadScreen(
            id,
            channel,
            guestName,
            closed,
            onBack,
            onRefresh,
        )
    }
}
