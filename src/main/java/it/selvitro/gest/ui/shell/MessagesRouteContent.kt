package it.selvitro.gest.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import it.selvitro.gest.ui.messages.MessagesScreen
import it.selvitro.gest.ui.messages.conversationGuestLabel

/**
 * The messages tab's list route. Direct rows open [MessagesConversation] (titled with the guest
 * label from [conversationGuestLabel]); other rows open [MessagesOta].
 */
internal class MessagesRouteContent(
    private val nav: NavHostController,
) : TopLevelRouteContent {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        MessagesScreen(onOpen = { item ->
            if (item.isDirect) {
                // A null property title becomes an empty string in the route, and the guest name
                // is passed through conversationGuestLabel first.
                nav.navigate(
                    MessagesConversation(
                        id = item.id,
                        guestName = conversationGuestLabel(item.guestName),
                        propertyTitle = item.propertyTitle.orEmpty(),
                    ),
                )
            } else {
                // Non-direct rows pass the raw guestName, unlabelled, together with the
                // channel and the closed flag.
                nav.navigate(
                    MessagesOta(
                        id = item.id,
                        channel = item.channel,
                        guestName = item.guestName,
                        closed = item.closed,
                    ),
                )
            }
        })
    }
}
