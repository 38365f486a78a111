package it.selvitro.gest.ui.management

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.gest.ui.components.GestFitText
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

// ══════════════════════════════════════════════════════════════════════
//  Grids
// ══════════════════════════════════════════════════════════════════════

@Composable
private fun Grid3(items: List<Pair<String, String>>, dark: Boolean) {
    // Items are split into rows of at most three, so the last row can be short: 7 items give rows
    // of 3, 3 and 1. An empty list gives no rows and an empty column.
    val rows = items.chunked(3)
    Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.md)) {
        rows.forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
                verticalAlignment = Alignment.Top,
            ) {
                // Every cell has weight 1f, so each one takes a third of the row width. A padded
                // single item therefore stays as wide as a cell in a full row.
                row.forEach { (l, v) -> MiniStat(l, v, dark, Modifier.weight(1f)) }
                // Segnaposto invisibili: mantengono le celle a larghezza costante.
                repeat(3 - row.size) { Box(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * The caller passes the row weight in through modifier. The dark flag picks the navy-muted label
 * colour and a white value.
 */
@Composable
private fun MiniStat(label: String, value: String, dark: Boolean, modifier: Modifier) {
    val clr = GestTheme.colors
    // Colonna griglia statistiche: allineata a sinistra.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Etichetta in maiuscolo, su una sola riga.
        Text(
            label.uppercase(),
            color = if (dark) clr.textOnNavyMuted else clr.textTertiary,
            maxLines = 1,
            style = GestType.micro.copy(letterSpacing = 0.8.sp),
        )
        // Valore: il testo si riduce (fino al 60%) per stare nella cella.
        GestFitText(
            value,
            GestType.bodySemibold,
            if (dark) Color.White else clr.ink,
            minScale = 0.6f,
        )
    }
}
