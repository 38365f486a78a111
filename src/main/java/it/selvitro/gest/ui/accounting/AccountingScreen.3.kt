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

private val months = listOf(
    "Gennaio", "Febbraio", "Marzo", "Aprile", "Maggio", "Giugno",
    "Luglio", "Agosto", "Settembre", "Ottobre", "Novembre", "Dicembre",
)

private fun monthLabel(month: String): String {
    // Expects "YYYY-MM". Without a dash or a numeric month part, the input is returned unchanged.
    val parts = month.split("-")
    val y = parts.getOrNull(0) ?: return month
    val m = parts.getOrNull(1)?.toIntOrNull() ?: return month
    // A month outside 1..12 keeps the raw input as its label, so "2024-13" gives "2024-13 2024",
    // while "2024-03" gives "Marzo 2024".
    return "${months.getOrElse(m - 1) { month }} $y"
}

@Composable
private fun SummaryCard(title: String, dto: AccountingTotalsDTO) {
    val c = GestTheme.colors
    Card {
        GestFitText(
            text = title.uppercase(),
            style = GestType.kicker.copy(letterSpacing = 1.2.sp),
            color = c.signatureText,
            minScale = 0.7f,
        )
        // With no completed bookings the breakdown is hidden. The text separates an empty period
        // from bookings whose net is not yet complete.
        if (dto.complete == 0) {
            Text(
                text = if (dto.bookings == 0) "Nessuna prenotazione nel periodo." else "Netto da completare",
                style = GestType.title3,
                color = c.ink,
            )
        } else {
            Line("Lordo · ${dto.complete} prenotazioni", dto.lordo, semibold = true)
            // Deductions are negated so they show as negative amounts under the gross.
            Line("Commissioni canali", -dto.commission)
            Line("IVA sulle commissioni", -dto.commissionVat)
            Line("Gestione", -dto.management)
            Line("Pulizie", -dto.cleaning)
            // Costi fissi: riga mostrata solo quando il valore è presente.
            dto.fixedCosts?.let { Line("Costi fissi", -it) }
            GestDivider()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Netto proprietari", style = GestType.headline, color = c.ink, modifier = Modifier.weight(1f))
                // A null net shows a pending note in place of an amount.
                dto.net?.let {
                    Text(
                        text = formatPrice(it),
                        style = GestType.title1.copy(fontSize = 24.sp, fontWeight = FontWeight.Medium),
                        color = c.ink,
                    )
                } ?: Text(
                    text = "costi fissi da impostare",
                    style = GestType.footnote,
                    color = GestColor.statusPending,
                )
            }
            GestDivider()
            Line("Ritenute trattenute dai canali (acconto imposte)", dto.withholding, muted = true)
            Line("Incassato dai canali", dto.received, muted = true)
        }
        // Tassa di soggiorno: voce informativa, fuori dal netto.
        if (dto.cityTaxToRemit > 0 || dto.cityTaxByChannel > 0) {
            Line("Tassa di soggiorno da versare al Comune", dto.cityTaxToRemit, muted = true)
            Line("Tassa di soggiorno versata dai canali", dto.cityTaxByChannel, muted = true)
        }
        MissingBox(dto)
    }
}

@Composable
private fun Line(text: String, amount: Double, semibold: Boolean = false, muted: Boolean = false) {
    val c = GestTheme.colors
    // Only the amount uses ink. The label uses textPrimary, so the two differ when the row is not
    // muted.
    val color = if (muted) c.textSecondary else c.ink
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = text,
            style = if (semibold) GestType.bodySemibold else GestType.body,
            color = if (muted) c.textSecondary else c.textPrimary,
            modifier = Modifier.weight(1f),
        )
        Text(
            text = formatPrice(amount),
            style = (if (semibold) GestType.bodySemibold else GestType.body)
                .copy(fontFeatureSettings = "tnum"),
            color = color,
        )
    }
}

@Composable
private fun MissingBox(dto: AccountingTotalsDTO) {
    val missing = buildList {
        if (dto.pendingCommission > 0) add("${dto.pendingCommission} commissioni")
        if (dto.pendingCleaning > 0) add("costi del servizio")
        // Exact zero management with at least one booking counts as missing, even though other
        // deductions may be present.
        if (dto.management == 0.0 && dto.bookings > 0) add("compenso di gestione")
        if (dto.pendingFixedCosts > 0) add("voci operative non ancora ripartite")
    }
    // The box is omitted entirely when no item is missing.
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
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Highlighted when selected is empty, but it reports null rather than an empty
                // string.
                Pill("Tutte", selected.isEmpty()) { onSelect(null) }
                // The id passed back must equal selected exactly for the pill to show as chosen.
                Pill("Casa Esempio", selected == "digitar-national") { onSelect("digitar-national") }
                Pill("Verchiano", selected == "verchiano") { onSelect("verchiano") }
            }
        }
        }
    }
}
