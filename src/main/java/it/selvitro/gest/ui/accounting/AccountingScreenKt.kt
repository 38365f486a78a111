package it.selvitro.gest.ui.accounting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import it.selvitro.gest.data.model.BestChannelDTO
import it.selvitro.gest.data.model.ChannelPerformanceDTO
import it.selvitro.gest.ui.components.GestDivider
import it.selvitro.gest.ui.components.formatPrice
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

// Read/write accessors for a boolean state held by AccountingPropertyScreen
private fun readPropertyScreenFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writePropertyScreenFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Renders one block per channel, with dividers only between blocks, so an empty list draws
 * nothing. The badge marks only the channel equal to dto.channel, and no channel when dto is null.
 */
@Composable
private fun ChannelPerformanceList(list: List<ChannelPerformanceDTO>, dto: BestChannelDTO?) {
    val colors = GestTheme.colors
    for ((index, perf) in list.withIndex()) {
        if (index > 0) {
            GestDivider()
        }
        Column(
            modifier = Modifier.padding(vertical = GestSpacing.md),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.sm)
        ) {
            // Riga 1: canale, badge del migliore, notti e quota notti
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm)
            ) {
                Box(Modifier.size(10.dp).background(accountingChannelColor(perf.channel), CircleShape))
                Text(accountingChannelName(perf.channel), style = GestType.bodySemibold, color = colors.ink)
                if (dto != null && dto.channel == perf.channel) {
                    // Any value of by other than "netto", including null, is labelled "lordo".
                    val mode = if (dto.by == "netto") "netto" else "lordo"
                    Text(
                        "rende di più ($mode)",
                        style = GestType.micro, color = Color.White,
                        modifier = Modifier.background(GestColor.statusConfirmed, CircleShape).padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
                // The weighted empty box takes the spare width, pushing the nights figure to the
                // row's right edge.
                Box(Modifier.weight(1f))
                Text("${perf.nights} notti · ${percentOf(perf.nightsShare)}%", style = GestType.captionSemibold, color = colors.ink)
            }

            // Riga 2: barra proporzionale alle notti
            BoxWithConstraints(modifier = Modifier.fillMaxWidth().height(5.dp).background(colors.border, CircleShape)) {
                // The share is clamped to 0..1 because fillMaxWidth takes a fraction in that
                // range; 0.4 fills 40% of the grey track.
                Box(Modifier.fillMaxWidth(perf.nightsShare.toFloat().coerceIn(0f, 1f)).height(5.dp).background(accountingChannelColor(perf.channel), CircleShape))
            }

            // Riga 3: i numeri intermedi di questo canale
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
            ) {
                PerfFig("Prenotazioni", "${perf.bookings}", perf.avgStay?.let(::avgStayNote), false, Modifier.weight(1f))
                // A missing adr shows "—". The fourth argument is true when fewer than three
                // bookings carry a price.
                PerfFig(
                    "Prezzo medio a notte", perf.adr?.let(::formatPrice) ?: "—",
                    if (perf.priced == 0) "nessuna con prezzo" else "su ${perf.priced} di ${perf.bookings}",
                    perf.priced < 3, Modifier.weight(1f),
                )
                // The same threshold applies to complete: fewer than three sets the flag.
                PerfFig(
                    "Netto a notte", perf.netPerNight?.let(::formatPrice) ?: "—",
                    if (perf.complete == 0) "condizioni da impostare" else "su ${perf.complete}",
                    perf.complete < 3, Modifier.weight(1f),
                )
                // A null cancelRate counts as 0, so the flag is set only for a known rate of at
                // least 25%.
                PerfFig(
                    "Cancellate", "${perf.cancelled}", perf.cancelRate?.let { "${percentOf(it)}%" },
                    (perf.cancelRate ?: 0.0) >= 0.25, Modifier.weight(1f),
                )
            }
        }
    }
}
