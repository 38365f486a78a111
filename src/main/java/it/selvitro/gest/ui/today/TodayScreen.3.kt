package it.selvitro.gest.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.components.GestBackBar
import it.selvitro.gest.ui.components.GestDivider
import it.selvitro.gest.ui.home.todayRome
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

// Header of the day screen: back bar, title and subtitle, date navigator and KPIs,
// closed by a divider.
@Composable
private fun TopBar(model: TodayViewModel, onBack: () -> Unit) {
    val colors = GestTheme.colors
    // The raised background sits on the outer column, so the back bar, content block and divider
    // all share one surface.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surfaceRaised),
    ) {
        GestBackBar(onBack)
        // Padding applies only to this block, so the back bar and divider run edge to edge. There
        // is no top padding, so the title sits directly under the back bar.
        Column(
            modifier = Modifier.padding(
                start = GestSpacing.lg,
                end = GestSpacing.lg,
                bottom = GestSpacing.md,
            ),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.md),
        ) {
            // The 2.dp gap keeps the title and subtitle together as one unit, tighter than the md
            // gap between blocks.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    "La giornata",
                    color = colors.ink,
                    style = GestType.homeKPIValue(22.0),
                )
                // The subtitle depends on whether the selected date is today (Rome time).
                Text(
                    if (model.date == todayRome()) "Tutte le operazioni di oggi" else "Operazioni del giorno",
                    color = colors.textSecondary,
                    style = GestType.footnote,
                )
            }
            DateNavigator(model)
            Kpis(model)
        }
        GestDivider()
    }
}
