/*
 * Three composables that draw placeholder screens. TabProbeScreen calls the properties endpoint
 * once for each value of a retry counter and turns the outcome into a ProbeState. That state picks
 * a loading view, a "coming soon" box, a no-organisation view or an error view, and every retry
 * action increments the counter so the call runs again. MenuPlaceholderScreen and ComingSoonScreen
 * share a back-arrow header above a non-scrolling status box. The menu version adds a logout row
 * for the "profile" entry, and onLogout only runs after the user confirms in a dialog.
 */
package it.selvitro.gest.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Construction
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.R
import it.selvitro.gest.data.ApiError
import it.selvitro.gest.data.api.properties
import it.selvitro.gest.ui.components.GestLoadingView
import it.selvitro.gest.ui.components.GestStatusView
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import java.util.concurrent.CancellationException

/**
 * Stati della verifica dell'area.
 */
private sealed interface ProbeState {
    /**
     * First state, and the state set again at the start of each retry; it stays until the probe
     * call returns or throws.
     */
    data object Loading : ProbeState
    data object Ready : ProbeState
    /**
     * Holds the ApiError.NoOrg message, or an empty string when the exception has none.
     */
    data class NoOrg(val message: String) : ProbeState
    /**
     * Covers any other exception except cancellation.
     */
    data class Failed(val message: String) : ProbeState
}

/** Prova l'endpoint delle proprietà e mostra il riquadro "Prossimamente"; gestisce anche l'assenza di organizzazione. */
@Composable
fun TabProbeScreen(tab: GestTab, task: String) {
    // Kept with plain remember, not saved, so a recreated screen starts again at Loading and the
    // probe runs again.
    var state by remember { mutableStateOf<ProbeState>(ProbeState.Loading) }
    // Retry counter, and the only trigger for a new probe; rememberSaveable keeps its value across
    // configuration changes.
    var retry by rememberSaveable { mutableIntStateOf(0) }

    // Keyed on retry, so each increment (for example 0 to 1 after tapping retry) cancels any
    // running probe and starts a new one.
    LaunchedEffect(retry) {
        // Reset first so a retry from the error view shows the loading view instead of the old
        // error while the call runs.
        state = ProbeState.Loading
        state = try {
            // The response is discarded; the only thing that matters is whether the call throws.
            GestAppGraph.api.properties()
            ProbeState.Ready
        } catch (e: ApiError.NoOrg) {
            // Caught before the generic Exception handler so a missing organisation gets its own
            // view and not the error view.
            ProbeState.NoOrg(e.message ?: "")
        } catch (e: CancellationException) {
            // Rethrown so the coroutine cancels normally when retry changes or the screen leaves
            // composition, and the state is not set to Failed.
            throw e
        } catch (e: Exception) {
            ProbeState.Failed(e.message ?: "")
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(GestTheme.colors.background).statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Binding to s lets the NoOrg and Failed branches read message through a smart cast.
        when (val s = state) {
            ProbeState.Loading -> GestLoadingView()
            // The tab label is the title, and the placeholder string is formatted with task.
            ProbeState.Ready -> GestStatusView(
                icon = Icons.Outlined.Construction,
                title = tab.label,
                message = stringResource(R.string.placeholder_coming, task),
            )
            is ProbeState.NoOrg -> GestNoOrgStatusView(
                message = s.message,
                onRefresh = { retry++ },
                onOrgCreated = { retry++ },
            )
            is ProbeState.Failed -> GestStatusView(
                icon = Icons.Outlined.ErrorOutline,
                title = stringResource(R.string.error_title),
                message = s.message,
                actionTitle = stringResource(R.string.retry),
                onAction = { retry++ },
            )
        }
    }
}

/**
 * Destinazione placeholder del menu — riquadro "Prossimamente". Per il Profilo aggiunge una
 * riga "Esci" in basso che apre la conferma di uscita.
 */
@Composable
fun MenuPlaceholderScreen(
    entry: MenuEntry,
    onBack: () -> Unit,
    onLogout: () -> Unit,
) {
    // Both Column and the dialog check below read this colour set.
    val c = GestTheme.colors
    // Kept with plain remember, so an open logout dialog closes after a configuration change.
    var showLogout by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxSize().background(c.background).statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = GestSpacing.lg, vertical = GestSpacing.md),
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tappable back arrow with no ripple (indication null); its contentDescription is the
            // action_cancel string.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.action_cancel),
                modifier = Modifier.size(24.dp).clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onBack,
                ),
                tint = c.ink,
            )
            Text(text = entry.title, color = c.textPrimary, style = GestType.headline)
        }
        // scrollable = false keeps the status box inside the fixed Column so the logout row stays
        // below it.
        GestStatusView(
            icon = entry.icon,
            title = stringResource(R.string.placeholder_coming_title),
            message = stringResource(R.string.placeholder_coming, entry.task),
            scrollable = false,
        )
        // Only an entry whose key equals "profile" gets the logout row; all other entries show
        // just the header and the status box.
        if (entry.key == "profile") {
            Text(
                text = stringResource(R.string.logout_confirm),
                color = GestColor.statusCancelled,
                style = GestType.bodySemibold,
                modifier = Modifier.padding(GestSpacing.xl).clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { showLogout = true },
            )
        }
    }
    // Shown from outside the Column, after it; confirming hides the dialog first and then calls
    // onLogout, while dismissing only hides it.
    if (showLogout) {
        LogoutConfirmDialog(true, onConfirm = { showLogout = false; onLogout() }, onDismiss = { showLogout = false })
    }
}

/**
 * Schermata placeholder con titolo, freccia indietro e riquadro "Prossimamente".
 */
@Composable
fun ComingSoonScreen(title: String, task: String, onBack: () -> Unit) {
    // Same header and status box as MenuPlaceholderScreen, but title and task come in as
    // parameters, the icon is always Construction and there is no logout row.
    val c = GestTheme.colors
    Column(
        modifier = Modifier.fillMaxSize().background(c.background).statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = GestSpacing.lg, vertical = GestSpacing.md),
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.action_cancel),
                modifier = Modifier.size(24.dp).clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onBack,
                ),
                tint = c.ink,
            )
            Text(text = title, color = c.textPrimary, style = GestType.headline)
        }
        // The status box does not scroll here either.
        GestStatusView(
            icon = Icons.Outlined.Construction,
            title = stringResource(R.string.placeholder_coming_title),
            message = stringResource(R.string.placeholder_coming, task),
            scrollable = false,
        )
    }
}
