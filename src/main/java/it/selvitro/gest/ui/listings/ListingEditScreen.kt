package it.selvitro.gest.ui.listings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.FolderOff
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.ui.components.GestLoadingView
import it.selvitro.gest.ui.components.GestStatusView
import it.selvitro.gest.ui.shell.GestNoOrgStatusView
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme

// ─────────────────────────────────────────────────────────────────────────────
// Struttura
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun ListingEditScreen(propertyId: String, onBack: () -> Unit) {
    // Keying by property id gives each listing its own ViewModel, so opening a different property
    // never reuses the state of the previous one.
    val vm = viewModel<ListingEditViewModel>(
        key = "listing-$propertyId",
        factory = viewModelFactory {
            initializer { ListingEditViewModel(GestAppGraph.api, propertyId) }
        },
    )
    // Keyed on Unit, start runs once when the screen enters composition and is not repeated on
    // recomposition.
    LaunchedEffect(Unit) { vm.start() }

    val c = GestTheme.colors
    Box(Modifier.fillMaxSize().background(c.background)) {
        // Copied into locals so the null check below can smart-cast them, which the ViewModel
        // properties themselves cannot be.
        val listing = vm.listing
        val form = vm.form
        when (val st = vm.state) {
            ListingEditState.Loading -> GestLoadingView(message = "Caricamento…")
            ListingEditState.NotFound -> Box(Modifier.padding(top = 48.dp).statusBarsPadding()) {
                GestStatusView(
                    Icons.Outlined.FolderOff,
                    "Struttura non trovata",
                    "Questa struttura non esiste più o non appartiene alla tua organizzazione.",
                )
            }
            ListingEditState.Offline -> Box(Modifier.padding(top = 48.dp).statusBarsPadding()) {
                GestStatusView(
                    Icons.Outlined.WifiOff, "Nessuna connessione",
                    "Non è stato possibile raggiungere il server. Controlla la connessione e riprova.",
                    actionTitle = "Riprova", onAction = vm::load,
                )
            }
            is ListingEditState.Error -> Box(Modifier.padding(top = 48.dp).statusBarsPadding()) {
                GestStatusView(
                    Icons.Outlined.WarningAmber, "Impossibile caricare la struttura",
                    st.message, actionTitle = "Riprova", onAction = vm::load,
                )
            }
            is ListingEditState.NoOrg -> Box(Modifier.padding(top = 48.dp).statusBarsPadding()) {
                GestNoOrgStatusView(
                    st.message,
                    vm::load,
                    vm::load,
                    onLogout = { GestAppGraph.auth.logout() },
                )
            }
            ListingEditState.Loaded -> {
                // Loaded with a null listing or form shows the loading view instead of opening the
                // sheet without data.
                if (listing != null && form != null) {
                    Scheda(vm = vm, listing = listing, form = form, onBack = onBack)
                } else {
                    GestLoadingView()
                }
            }
        }

        // Pulsante indietro fluttuante (presente anche negli stati bloccanti)
        if (vm.state !is ListingEditState.Loaded) {
            // Drawn after the content so it sits on top of it in the Box, and so the user can
            // still leave from every blocking state.
            Box(Modifier.statusBarsPadding().padding(GestSpacing.lg)) {
                CircleButton(Icons.AutoMirrored.Filled.ArrowBack, "Indietro", "back", onBack)
            }
        }
    }
}
