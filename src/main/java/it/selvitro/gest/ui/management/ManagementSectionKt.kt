/*
 * Shows the management statement screen: a view model built from GestAppGraph.api loads the
 * statement once, and GestMenuPage handles loading, retry and pull-to-refresh around a lazy list
 * built from that statement. The local configEditing state records which property config has its
 * sheet open; the estimate card and the warning banner buttons set it, and the sheet's dismiss
 * clears it.
 */
package it.selvitro.gest.ui.management

import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.data.model.PropertyStatementConfigDTO
import it.selvitro.gest.ui.components.GestLoadState
import it.selvitro.gest.ui.components.GestMenuPage
import it.selvitro.gest.ui.theme.GestSpacing

@Composable
fun ManagementSection() {
    // The "management" key makes the same view model instance come back from the owner, so the
    // factory runs only when none exists yet.
    val vm: ManagementViewModel = viewModel(
        key = "management",
        factory = viewModelFactory {
            initializer { ManagementViewModel(GestAppGraph.api) }
        },
    )
    // Keyed on Unit, so load runs when the screen enters composition, not on each recomposition.
    LaunchedEffect(Unit) { vm.load() }
    // Property config whose sheet is open, if any.
    var configEditing by remember { mutableStateOf<PropertyStatementConfigDTO?>(null) }
    val statement = vm.statement
    val statementLoadState = vm.state
    GestMenuPage(
        loadState = statementLoadState,
        errorTitle = "Impossibile caricare i conti",
        onRetry = vm::load,
        refreshing = vm.isRefreshing,
        onRefresh = vm::refresh,
        bottomPadding = GestSpacing.xxxl,
        hero = {
            Hero(
                vm = vm,
                dto = if (vm.state == GestLoadState.Loaded) statement else null,
            )
        },
    ) {
        if (statement != null) {
            vm.refreshErrorMessage?.let { message ->
                item { RefreshErrorBanner(message = message, onDismiss = vm::clearRefreshError) }
            }

            item { EstimateCard(dto = statement, onEditConfig = { configEditing = it }) }
            item { VisibilityCard(vm = vm) }

            // The banner appears only if at least one config is unconfigured and rows exist; with
            // two properties and one unconfigured, it shows one button.
            val unconfigured = statement.configs.filter { !it.config.isConfigured }
            if (unconfigured.isNotEmpty() && statement.rows.isNotEmpty()) {
                item {
                    BannerCard(
                        title = "Configura le strutture",
                        body = "Alcune strutture non hanno ancora un estratto conto configurato: senza configurazione le loro prenotazioni non rientrano nelle stime. Tocca una struttura per impostare la cadenza.",
                        style = BannerStyle.Warning,
                        actions = {
                            unconfigured.forEach { cfg ->
                                GestButton(
                                    text = cfg.property.displayName,
                                    onClick = { configEditing = cfg },
                                    variant = GestButtonVariant.Tonal,
                                    leadingIcon = Icons.Filled.AccountBalance,
                                )
                            }
                        },
                    )
                }
            }

            if (statement.rows.isEmpty()) {
                item { EmptyCard(vm = vm) }
            } else {
                // Worked out once from all rows and shared by every BookingRow.
                val showsPropertyOnRows = showsPropertyOnRows(statement.rows)
                // Lazy list keys must be unique, so bookingId must not repeat across rows.
                items(statement.rows, key = { it.bookingId }) { row ->
                    BookingRow(row = row, showsPropertyBadge = showsPropertyOnRows)
                }
                // The trend, breakdown and drivers cards appear only when there are rows.
                item { TrendCard(dto = statement) }
                item { BreakdownCard(dto = statement) }
                item { DriversCard(dto = statement) }
            }

            item { DisclaimerCard() }
        }
    }
    // The sheet is composed next to the page whenever configEditing is set.
    configEditing?.let { dto ->
        ConfigSheet(
            model = vm,
            dto = dto,
            onDismiss = { configEditing = null },
        )
    }
}
