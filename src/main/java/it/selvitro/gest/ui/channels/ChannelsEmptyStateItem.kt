/*
 * Renders the list item shown when there are no properties to list channels for, inside a Box that
 * adds only top spacing. The view model's propertiesLoadFailed flag picks between an error view
 * with a retry action and a plain hint to link a property first.
 */
package it.selvitro.gest.ui.channels

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PortableWifiOff
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.components.GestStatusView
import it.selvitro.gest.ui.theme.GestSpacing

/** Stato vuoto (con/senza errore caricamento strutture). */
@Composable
internal fun LazyItemScope.ChannelsEmptyStateItem(vm: ChannelsViewModel) {
        Box(
            modifier = Modifier
                .padding(
                    start = 0.dp,
                    top = GestSpacing.xl,
                    end = 0.dp,
                    bottom = 0.dp,
                ),
        ) {
            if (vm.propertiesLoadFailed) {
                // The retry callback is remembered with vm as key, so recompositions reuse one
                // ChannelsRetryReference and it is rebuilt only if a different view model is
                // passed; invoking it calls vm.refresh().
                GestStatusView(
                    icon = Icons.Outlined.WarningAmber,
                    title = "Impossibile caricare le strutture",
                    message = "L'elenco delle strutture non è al momento disponibile. Controlla la connessione e riprova.",
                    actionTitle = "Riprova",
                    onAction = remember(vm) { ChannelsRetryReference(vm) },
                )
            } else {
                // This branch offers no action, only a pointer to the properties section.
                GestStatusView(
                    icon = Icons.Outlined.PortableWifiOff,
                    title = "Nessuna struttura collegata",
                    message = "Collega prima una struttura nella sezione Strutture: i canali si collegano a una struttura gestita.",
                )
            }
        }
}
