package it.selvitro.gest.ui.accounting

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.ui.components.GestBackBar
import it.selvitro.gest.ui.components.GestDivider
import it.selvitro.gest.ui.components.GestKickerLabel
import it.selvitro.gest.ui.components.GestLoadingView
import it.selvitro.gest.ui.components.formatPrice
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

// Accounting page for a single property: back bar, period picker, summary,
// channel performance, bookings and the settings sheet, switching between
// loaded, error and loading states.
@Composable
private fun AccountingPropertyScreen(
    propertyId: String,
    title: String,
    initialPeriod: AccountingPeriod,
    onBack: () -> Unit,
) {
    // Keyed by property so each property gets its own view model; the factory runs only when no
    // instance exists yet for that key.
    val vm: AccountingViewModel = viewModel(key = "accounting-$propertyId") {
        AccountingViewModel(GestAppGraph.api, propertyId)
    }
    // Keyed on Unit, so recomposition never re-runs this; it runs again only when the screen
    // re-enters composition, calling start on the same retained view model.
    LaunchedEffect(Unit) { vm.start(initialPeriod) }
    var settingsOpen by remember { mutableStateOf(false) }
    val c = GestTheme.colors

    Column(Modifier.fillMaxSize().background(c.background).statusBarsPadding()) {
        GestBackBar(onBack = onBack, title = title)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(GestSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.xl),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.xs)) {
                GestKickerLabel("Contabilità")
                Text(title, color = c.textPrimary, maxLines = 2, style = GestType.title2)
            }

            // Every period chosen in the picker triggers a new load.
            PeriodPicker(vm.period, { vm.load(it) })

            when (val st = vm.state) {
                is AccountingState.Loaded -> {
                    // With no property in the loaded data, this leaves the scrolling column early:
                    // header and period picker stay, but the summary, lists and settings sheet are
                    // not drawn.
                    val p = st.data.properties.firstOrNull() ?: return@Column
                    SummaryCard(st.period.label(), p.totals)

                    // Modifica impostazioni
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(GestRadius.lg))
                            .background(c.navy)
                            .clickable { settingsOpen = true }
                            .padding(vertical = GestSpacing.md)
                            .testTag("accounting-edit-settings"),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Outlined.Tune, null, Modifier.size(16.dp), tint = Color.White)
                        // The leading spaces set the gap between the icon and the label.
                        Text("  Condizioni della struttura e dei canali", color = Color.White, style = GestType.calloutSemibold)
                    }

                    // A null performance list counts as empty and hides the whole section.
                    val performance = p.performance.orEmpty()
                    if (performance.isNotEmpty()) {
                        GestKickerLabel("Rendimento per canale")
                        Card { ChannelPerformanceList(performance, p.best) }
                    }
                    if (p.byChannel.isNotEmpty()) {
                        GestKickerLabel("Per canale")
                        Card { p.byChannel.forEach { Text(it.toString(), color = c.ink) } }
                    }

                    // A null rows list counts as empty, so the bookings section is not shown.
                    val rows = p.rows.orEmpty()
                    if (rows.isNotEmpty()) {
                        GestKickerLabel("Prenotazioni")
                        Card {
                            rows.forEachIndexed { i, r ->
                                if (i > 0) GestDivider()
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                        // A booking with no guest name shows the generic "Ospite".
                                        Text(r.guestName ?: "Ospite", color = c.ink, style = GestType.bodySemibold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                                        Text(
                                            "${accountingChannelName(r.channel)} · ${r.dateStart} → ${r.dateEnd} · ${r.nights} notti",
                                            color = c.textSecondary, style = GestType.caption,
                                        )
                                        if (r.missing.isNotEmpty()) {
                                            Text("Manca: ${r.missing.joinToString(", ")}", color = GestColor.statusPending, style = GestType.micro)
                                        }
                                    }
                                    Column(Modifier.padding(start = GestSpacing.md), horizontalAlignment = Alignment.End) {
                                        // Missing amounts show a dash; a missing net also gets the
                                        // tertiary colour.
                                        Text(r.lordo?.formatPrice() ?: "—", color = c.textSecondary, style = GestType.caption)
                                        Text(
                                            r.net?.let { "netto ${it.formatPrice()}" } ?: "netto —",
                                            color = if (r.net != null) c.ink else c.textTertiary,
                                            style = GestType.captionSemibold,
                                        )
                                        if (r.commissionFromChannel) {
                                            Text("commissione reale", color = GestColor.statusConfirmed, style = GestType.micro)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // settingsOpen lives outside the state switch, so if the state passes through
                    // Loading or Error while it is true, the sheet reappears on the next Loaded
                    // state; only the dismiss callback clears it.
                    if (settingsOpen) SettingsSheet(vm, p) { settingsOpen = false }
                }
                is AccountingState.Error -> ErrorBox(st.message) { vm.load() }
                // The parent scrolls vertically and gives unbounded height, so a fixed 200dp gives
                // the loading view room to show.
                AccountingState.Loading -> Box(Modifier.fillMaxWidth().height(200.dp)) {
                    GestLoadingView(message = "Calcolo dei conti…")
                }
            }
        }
    }
}
