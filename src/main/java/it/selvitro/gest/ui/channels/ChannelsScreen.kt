package it.selvitro.gest.ui.channels

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.ui.channels.direct.NativeOTA
import it.selvitro.gest.ui.components.GestMenuPage
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import kotlinx.coroutines.launch

@Composable
fun ChannelsScreen(onBack: () -> Unit, onLinked: (() -> Unit)? = null) {
    // The "channels" key returns the same model for this owner on every return to the screen, so
    // the factory runs only when no model exists yet.
    val model: ChannelsViewModel = viewModel(
        key = "channels",
        factory = viewModelFactory { initializer { ChannelsViewModel(GestAppGraph.api) } },
    )
    // This runs each time the screen enters composition, so start() can be called more than once
    // on the same retained model.
    LaunchedEffect(Unit) { model.start() }

    var preset by remember { mutableStateOf<ConnectPreset?>(null) }
    var directTarget by remember { mutableStateOf<DirectTarget?>(null) }
    var showActivity by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // This is rebuilt on every recomposition. If two properties share an id, the later one wins.
    val propertiesById = model.properties.associateBy { it.id }

    GestMenuPage(
        state = model.state,
        isRefreshing = model.isRefreshing,
        onBack = onBack,
        title = { Text("Canali") },
        errorMessage = "Impossibile caricare i canali",
        onRetry = model::load,
        onRefresh = model::refresh,
        bottomPadding = GestSpacing.xxxl,
    ) {
        // Refresh and action errors are kept apart, so both banners can show at once.
        model.refreshErrorMessage?.let { msg ->
            item {
                Text(msg, color = GestTheme.colors.danger, style = GestType.captionSemibold,
                    modifier = Modifier
                        .fillMaxWidth().padding(bottom = GestSpacing.md)
                        .clip(RoundedCornerShape(GestRadius.sm))
                        .background(GestTheme.colors.danger.copy(alpha = 0.15f))
                        .padding(GestSpacing.sm),
                    maxLines = 2)
            }
        }

        model.actionErrorMessage?.let { msg ->
            item {
                Text(msg, color = GestTheme.colors.danger, style = GestType.captionSemibold,
                    modifier = Modifier
                        .fillMaxWidth().padding(bottom = GestSpacing.md)
                        .clip(RoundedCornerShape(GestRadius.sm))
                        .background(GestTheme.colors.danger.copy(alpha = 0.15f))
                        .padding(GestSpacing.sm),
                    maxLines = 2)
            }
        }

        // With no properties, the group cards, the add card and the history button are all hidden.
        // The footer note below still shows.
        if (model.properties.isEmpty()) {
            item {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(GestSpacing.lg),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
                ) {
                    Icon(Icons.Filled.Tv, contentDescription = null,
                        modifier = Modifier.size(36.dp), tint = GestTheme.colors.textTertiary)
                    Text("Nessun struttura", style = GestType.body, color = GestTheme.colors.textSecondary)
                }
            }
        } else {
            model.groups.forEach { group ->
                item(key = group.propertyId) {
                    // This can be null when a group refers to a property missing from the list, so
                    // the direct-connect name falls back to an empty string.
                    val prop = propertiesById[group.propertyId]
                    PropertyGroupCard(
                        group = group,
                        property = prop,
                        model = model,
                        onConnect = { provider, displayName ->
                            preset = ConnectPreset(group.propertyId, provider, displayName)
                        },
                        onDirectConnect = { ota, backendJson, connectUrl ->
                            directTarget = DirectTarget(
                                propertyId = group.propertyId,
                                propertyName = prop?.title ?: "",
                                provider = backendJson,
                                successMessage = "Collega ${ota.title} direttamente: prenotazioni, ospiti e calendario arrivano da soli, senza link da copiare.",
                            )
                        },
                    )
                }
            }

            item {
                AddChannelCard(onAdd = { pid, ota, name ->
                    preset = ConnectPreset(pid, ota, name)
                })
            }

            if (model.activity.isNotEmpty()) {
                item {
                    Button(
                        onClick = { showActivity = true },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = GestTheme.colors.surfaceRaised),
                        shape = RoundedCornerShape(GestRadius.lg),
                    ) {
                        Icon(Icons.Filled.Tv, null, modifier = Modifier.size(14.dp), tint = GestTheme.colors.textSecondary)
                        Spacer(Modifier.width(GestSpacing.sm))
                        Text("Cronologia connessioni", style = GestType.footnote, color = GestTheme.colors.textSecondary)
                    }
                }
            }
        }

        item {
            Text("L'iCal del canale è un URL di sola lettura; servono gli iCal export. La connessione diretta richiede il canale della struttura.",
                style = GestType.footnote,
                color = GestTheme.colors.textTertiary,
                modifier = Modifier.fillMaxWidth().padding(top = GestSpacing.xs))
        }
    }

    // Preset and directTarget are separate states. linkDirect clears the preset before setting the
    // target, so only one sheet is open after the switch.
    preset?.let { p ->
        ConnectChannelSheet(
            model = model,
            preset = p,
            onDismiss = { preset = null },
            onOpenDirectConnect = { propId, ota -> linkDirect(model, preset = { preset = it }, target = { directTarget = it }, propId, ota) },
        )
    }

    directTarget?.let { target ->
        DirectConnectSheet(
            target = target,
            model = model,
            onDismiss = { directTarget = null },
            onLinked = {
                scope.launch {
                    directTarget = null
                    // The refresh runs after the sheet closes, so the new link shows up in the
                    // groups.
                    model.refresh()
                }
            },
        )
    }

    if (showActivity) {
        // This handler is only registered while history is open. Being composed after the page, it
        // takes the back press and closes history instead of leaving the screen.
        BackHandler { showActivity = false }
        ChannelActivityScreen(
            model = model,
            onClose = { showActivity = false },
        )
    }
}

// Closes the connect sheet and opens the direct connection sheet for the chosen property.
private fun linkDirect(model: ChannelsViewModel, preset: (ConnectPreset?) -> Unit, target: (DirectTarget?) -> Unit, pid: String, ota: NativeOTA) {
    // The connect sheet is closed before the target is set, so it never sits under the direct
    // sheet.
    preset(null)
    // An unknown pid gives an empty property name rather than failing.
    val propName = model.properties.find { it.id == pid }?.title.orEmpty()
    target(DirectTarget(
        propertyId = pid,
        propertyName = propName,
        provider = ota.raw,
        successMessage = "Collega ${ota.title} direttamente: prenotazioni, ospiti e calendario arrivano da soli, senza link da copiare.",
    ))
}
