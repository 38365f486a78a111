package it.selvitro.gest.ui.accounting

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.ui.components.GestBackBar
import it.selvitro.gest.ui.components.GestKickerLabel
import it.selvitro.gest.ui.components.GestLoadingView
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

/**
 * The empty key pairs with a dash for "not set".
 */
private val vatOptions = listOf("" to "\u2014", "si" to "S\u00ec (senza partita IVA)", "no" to "No (reverse charge)")
private val collectedOptions = listOf("" to "\u2014", "ota" to "Canale", "host" to "Gestore")

@Composable
fun AccountingScreen(onBack: () -> Unit, initialPeriod: AccountingPeriod = AccountingPeriod.ThisMonth) {
    // The key keeps one shared view model per owner, so the factory lambda runs only when none
    // exists yet under this key.
    val vm: AccountingViewModel = viewModel(key = "accounting") { AccountingViewModel(GestAppGraph.api) }
    // Keyed on Unit, this runs once when the screen enters composition, not on each recomposition.
    LaunchedEffect(Unit) { vm.start(initialPeriod) }
    // While this is null only the list is shown.
    var openProperty by remember { mutableStateOf<Pair<String, String>?>(null) } // (id, title)
    val c = GestTheme.colors
    Box(Modifier.fillMaxSize().background(c.background)) {
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        GestBackBar(onBack = onBack, title = "Contabilità")
        PullToRefreshBox(
            isRefreshing = vm.isRefreshing,
            onRefresh = { vm.load(isRefresh = true) },
            modifier = Modifier.fillMaxSize(),
        ) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(GestSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.xl),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.xs)) {
                GestKickerLabel("Contabilità")
                Text(
                    "Tutti i canali",
                    style = GestType.pageTitle,
                    color = c.textPrimary,
                )
            }
            // Choosing a period reloads the figures for it.
            PeriodPicker(vm.period) { vm.load(it) }
            when (val s = vm.state) {
                // A fixed height is needed because inside the vertical scroll the height is
                // unbounded, so the loading view would get no space to fill.
                AccountingState.Loading -> Box(Modifier.fillMaxWidth().height(200.dp)) { GestLoadingView(message = "Calcolo dei conti…") }
                is AccountingState.Error -> ErrorBox(s.message) { vm.load() }
                is AccountingState.Loaded -> {
                    SummaryCard("Tutte le strutture · ${s.period.label()}", s.data.totals)
                    GestKickerLabel("Strutture")
                    for (p in s.data.properties) PropertyRow(p) { openProperty = p.propertyId to p.title }
                }
            }
        }
        }
    }
    // The property detail is drawn over the list, inside the same Box
    openProperty?.let { (id, title) ->
        BackHandler { openProperty = null }
        // The detail is handed the list's current period, so both show the same range; closing it
        // clears the selection and reveals the list again.
        AccountingPropertyScreen(id, title, vm.period) { openProperty = null }
    }
    }
}
