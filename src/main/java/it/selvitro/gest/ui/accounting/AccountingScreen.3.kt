/*
 * Builds parts of the accounting screen: monthLabel turns a year-month key into an Italian month
 * name plus year, MissingBox reads pending counts and totals from an AccountingTotalsDTO and shows
 * a warning listing what is still unaccounted, and EstateBar offers a scrollable row of estate
 * filters whose choice is reported through onSelect, with null standing for all estates.
 */
package it.selvitro.gest.ui.accounting

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.gest.data.model.AccountingTotalsDTO
import it.selvitro.gest.ui.components.GestDivider
import it.selvitro.gest.ui.components.GestFitText
import it.selvitro.gest.ui.components.formatPrice
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

/**
 * Ordered January to December, so month number m is read at index m - 1.
 */
private val months = listOf(
    "Gennaio", "Febbraio", "Marzo", "Aprile", "Maggio", "Giugno",
    "Luglio", "Agosto", "Settembre", "Ottobre", "Novembre", "Dicembre",
)

/**
 * Expects text split on a dash: a form like YYYY-03 becomes Marzo YYYY, while input with no second
 * part or a non-numeric month is returned unchanged.
 */
private fun monthLabel(month: String): String {
    val parts = month.split("-")
    val y = parts.getOrNull(0) ?: return month
    val m = parts.getOrNull(1)?.toIntOrNull() ?: return month
    return "${months.getOrElse(m - 1) { month }} $y"
}

@Composable
private fun MissingBox(dto: AccountingTotalsDTO) {
    // Each pending count or missing total adds one item; management is only flagged when bookings
    // exist, so a period without bookings shows no gap for it.
    val missing = buildList {
        if (dto.pendingCommission > 0) add("${dto.pendingCommission} commissioni")
        if (dto.pendingCleaning > 0) add("costi del servizio")
        if (dto.management == 0.0 && dto.bookings > 0) add("compenso di gestione")
        if (dto.pendingFixedCosts > 0) add("voci operative non ancora ripartite")
    }
    // With nothing missing, no UI is emitted at all.
    if (missing.isEmpty()) return
    val c = GestTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(c.emptyStateBg)
            .padding(horizontal = 11.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = "Dati mancanti — riallinea i talk mancanti per servizi e compensi",
            style = GestType.footnote,
            color = c.warn,
        )
        Text(text = missing.joinToString(" · "), style = GestType.footnote.copy(fontSize = 12.sp), color = c.textSecondary)
    }
}

@Composable
private fun EstateBar(selected: String, onSelect: (String?) -> Unit) {
    val c = GestTheme.colors
    Card {
        Column {
        Text(
            text = "Estate",
            style = GestType.caption,
            color = c.textTertiary,
        )
        // Scrolls horizontally so the pills can extend past the available width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // An empty selected string marks the all-estates choice, and picking it sends null
                // rather than an empty key.
                Pill("Tutte", selected.isEmpty()) { onSelect(null) }
                Pill("Casa Esempio", selected == "digitar-national") { onSelect("digitar-national") }
                Pill("Verchiano", selected == "verchiano") { onSelect("verchiano") }
            }
        }
        }
    }
}

