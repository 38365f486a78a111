package it.selvitro.gest.ui.shell

import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.serialization.decodeArguments
import it.selvitro.gest.ui.messages.ConversationScreen
import kotlin.jvm.functions.Function4

/**
 * Conversation detail destination.
 */
internal class ConversationDestination(
    private val nav: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    /**
     * Reads back the HomeConversation route pushed from the home screen: id, guest name and
     * property title.
     */
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        `$changed`: Int,
    ) {
        if (isTraceInProgress()) {
            traceEventStart(
                1852118725,
                `$changed`,
                -1,
                "it.selvitro.gest.ui.shell.TabsColumn.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GestMainTabs.kt:130)",
            )
        }
        // Decode the typed route from the entry's arguments.
        val arguments = backStackEntry.arguments ?: Bundle()
        // Types come from this destination's declared arguments. The decoder uses them to read
        // each value out of the bundle.
        val typeMap: Map<String, NavType<*>> = backStackEntry.destination.arguments.mapValues { it.value.type }
        val conversationRoute = HomeConversation.serializer().decodeArguments(arguments, typeMap)
        val id = conversationRoute.id
        val guestName = conversationRoute.guestName
        val propertyTitle = conversationRoute.propertyTitle
        // Cached against nav, so onBack keeps the same instance across recompositions.
        composer.startReplaceGroup(2057023658)
        val onBack: () -> Unit =
            composer.cache(composer.changedInstance(nav)) {
                { nav.popBackStack() }
            }
        composer.endReplaceGroup()

        // This route supplies no listing callback, so onOpenListing is passed as null.
        ConversationScreen(
            id = id,
            guestName = guestName,
            property = propertyTitle,
            onBack = onBack,
            onOpenListing = null,
            modifier = null,
            composer = composer,
            `$changed` = 0,
            `$default` = 48,
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
