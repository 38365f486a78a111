package it.selvitro.gest.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestType

@Composable
private fun Kpis(model: TodayViewModel) {
    // A null today shows 0 for the first three tiles instead of hiding them.
    val today = model.today
    Row(horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm), verticalAlignment = Alignment.Top) {
        // Modifier.weight exists only in RowScope, so each tile's equal width share is built here
        // and passed to Kpi.
        Kpi("Arrivi", (today?.arrivals?.size ?: 0).toString(), HomeTodayTab.Arrivals.tint, Modifier.weight(1f))
        Kpi("Partenze", (today?.departures?.size ?: 0).toString(), HomeTodayTab.Departures.tint, Modifier.weight(1f))
        Kpi("In casa", (today?.inHouse?.size ?: 0).toString(), HomeTodayTab.InHouse.tint, Modifier.weight(1f))
        Kpi("Pulizie", cleaningsValue(model.cleanings), HomeTodayTab.Cleanings.tint, Modifier.weight(1f))
    }
}

@Composable
private fun Kpi(label: String, value: String, tint: Color, modifier: Modifier) {
    // Fill and border share the tint and 10.dp shape, at 7% and 25% alpha.
    Column(
        modifier
            .heightIn(min = 50.dp)
            .background(tint.copy(alpha = 0.07f), RoundedCornerShape(10.dp))
            .border(GestBorder.hairline, tint.copy(alpha = 0.25f), RoundedCornerShape(10.dp))
            .padding(horizontal = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // maxLines = 1 keeps each tile to one label line and one value line.
        Text(label, color = tint, maxLines = 1, style = GestType.caption)
        Text(value, color = tint, maxLines = 1, style = GestType.homeKPIValue(20.0))
    }
}
