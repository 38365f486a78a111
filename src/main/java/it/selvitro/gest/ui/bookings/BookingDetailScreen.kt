package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.FolderOff
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.ui.components.GestLoadingView
import it.selvitro.gest.ui.components.GestStatusView
import it.selvitro.gest.ui.shell.GestNoOrgStatusView
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme

// Screen entry point: loads the booking view model and switches between loading, status and content views.
@Composable
fun BookingDetailScreen(bookingId: String, onBack: () -> Unit, onMutated: () -> Unit = {}) {
    // Keying by booking id gives each booking its own view model, so opening another booking from
    // the same screen owner doesn't reuse the first one's state. The factory runs only when no
    // instance exists for that key.
    val vm = viewModel(key = "booking-$bookingId") {
        BookingDetailViewModel(GestAppGraph.api, bookingId)
    }
    // Reassigned on every recomposition because the view model outlives the composition, so it
    // always calls the newest callback rather than one captured at creation.
    vm.onMutated = onMutated
    // The Unit key runs this once each time the screen enters composition, not on recomposition.
    // Retries call load directly instead.
    LaunchedEffect(Unit) { vm.load() }

    Box(Modifier.fillMaxSize().background(GestTheme.colors.background), Alignment.TopStart) {
        // Binding the state to a local lets the Error, NoOrg and Loaded branches smart-cast and
        // read their payloads.
        when (val state = vm.state) {
            BookingDetailState.Loading -> Column {
                DetailHero("Prenotazione", null, null)
                GestLoadingView(message = "Caricamento…")
            }
            BookingDetailState.Offline -> Column {
                DetailHero("Prenotazione", null, null)
                GestStatusView(
                    icon = Icons.Outlined.WifiOff,
                    title = "Nessuna connessione",
                    message = "Non è stato possibile raggiungere il server. Controlla la connessione e riprova.",
                    actionTitle = "Riprova",
                    onAction = vm::load,
                )
            }
            // No retry action here, since reloading a missing booking would not change the result.
            BookingDetailState.NotFound -> Column {
                DetailHero("Prenotazione", null, null)
                GestStatusView(
                    icon = Icons.Outlined.FolderOff,
                    title = "Prenotazione non trovata",
                    message = "Questa prenotazione non esiste più o non appartiene alla tua organizzazione.",
                )
            }
            is BookingDetailState.Error -> Column {
                DetailHero("Prenotazione", null, null)
                GestStatusView(
                    icon = Icons.Outlined.WarningAmber,
                    title = "Impossibile caricare la prenotazione",
                    message = state.message,
                    actionTitle = "Riprova",
                    onAction = vm::load,
                )
            }
            is BookingDetailState.NoOrg -> Column {
                DetailHero("Prenotazione", null, null)
                // Retry and refresh both just reload this booking.
                GestNoOrgStatusView(
                    message = state.message,
                    onRetry = vm::load,
                    onRefresh = vm::load,
                    onSignOut = { GestAppGraph.auth.logout() },
                )
            }
            is BookingDetailState.Loaded -> DetailContent(vm, state.booking)
        }

        // Back button overlaid on the hero, just below the status bar.
        Box(
            Modifier
                .statusBarsPadding()
                .padding(start = GestSpacing.sm, top = 2.dp)
                .size(40.dp)
                .clip(CircleShape)
                .clickable(onClick = onBack)
                .semantics { contentDescription = "Indietro" }
                .testTag("back"),
            Alignment.Center,
        ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, Modifier.size(22.dp), Color.White) }
    }
}
