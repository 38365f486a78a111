package it.selvitro.gest.ui.org

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apartment
import androidx.compose.material.icons.outlined.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import it.selvitro.gest.ui.components.GestEmptyCard
import it.selvitro.gest.ui.components.GestKickerLabel
import it.selvitro.gest.ui.components.GestPageHero
import it.selvitro.gest.ui.theme.GestSpacing

// Static composable lambdas used by the organization screen.
internal object ComposableSingletonsOrganizationScreenKt {

    /**
     * Each composable is held in one val, so every use shares the same lambda instance.
     */
    internal val hero: @Composable () -> Unit = {
        GestPageHero("Gestione", "Organizzazione", Icons.Outlined.Apartment)
    }

    /**
     * The receiver is LazyItemScope, so this and unlinkedPropertiesKicker can only be used as lazy
     * list item content.
     */
    internal val nothingToLinkCard: @Composable LazyItemScope.() -> Unit = {
        GestEmptyCard(
            icon = Icons.Outlined.Check,
            title = "Nessuna struttura da collegare",
            message = "Tutte le strutture di cui sei intestatario risultano già collegate a questa organizzazione.",
        )
    }

    internal val unlinkedPropertiesKicker: @Composable LazyItemScope.() -> Unit = {
        GestKickerLabel(
            text = "Tue strutture non ancora collegate",
            modifier = Modifier.padding(
                start = GestSpacing.xl,
                top = GestSpacing.xl,
                end = GestSpacing.xl,
            ),
        )
    }
}

/** The empty card shown when no property is left to link. */
@Composable
internal fun LazyItemScope.OrganizationEmpty() = ComposableSingletonsOrganizationScreenKt.nothingToLinkCard(this)
