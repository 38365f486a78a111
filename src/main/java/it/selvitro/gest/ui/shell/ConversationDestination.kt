/*
 * Shows a single conversation from a back-stack entry. The entry's stored arguments are decoded
 * into a HomeConversation route, and its id, guest name and property title go to
 * ConversationScreen along with a back callback that pops the shared controller.
 */
package it.selvitro.gest.ui.shell

import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.serialization.decodeArguments
import it.selvitro.gest.ui.messages.ConversationScreen

/**
 * Conversation detail destination.
 */
internal class ConversationDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Decode the typed route from the entry's arguments.
        val arguments = backStackEntry.arguments ?: Bundle()
        // Maps each argument name the destination declares to its NavType, so the decoder knows
        // how to read each Bundle value.
        val typeMap: Map<String, NavType<*>> = backStackEntry.destination.arguments.mapValues { it.value.type }
        val conversationRoute = HomeConversation.serializer().decodeArguments(arguments, typeMap)
        // Cached per nav, so ConversationScreen receives the same lambda across recompositions.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }

        ConversationScreen(
            conversationId = conversationRoute.id,
            guestName = conversationRoute.guestName,
            propertyTitle = conversationRoute.propertyTitle,
            onBack = onBack,
        )
    }
}
