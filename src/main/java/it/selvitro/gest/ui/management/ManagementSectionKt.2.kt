package it.selvitro.gest.ui.management

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import it.selvitro.gest.data.model.MonthlyStatementDTO
import it.selvitro.gest.ui.components.GestFitText
import it.selvitro.gest.ui.components.GestKickerLabel
import it.selvitro.gest.ui.components.bookingsWord
import it.selvitro.gest.ui.components.nightsLabel
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestDepth

/**
 * topPad sets the gap above the card; the sides always use GestSpacing.xl.
 */
@Composable
private fun NavyCard(topPad: Dp, content: @Composable ColumnScope.() -> Unit) {
    val colors = GestTheme.colors
    val shape = RoundedCornerShape(GestRadius.xl)
    // Modifier order matters: the first padding is an outer margin because it comes before the
    // background, clip precedes background so the fill follows the rounded shape, and the last
    // padding insets content inside the border.
    Column(
        modifier = Modifier.padding(start = GestSpacing.xl, top = topPad, end = GestSpacing.xl)
            .fillMaxWidth()
            .gestDepth(GestRadius.xl, true)
            .clip(shape)
            .background(GestColor.navyDepth)
            .border(GestBorder.hairline, colors.goldEdge, shape)
            .padding(GestSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.md),
    ) { content() }
}

@Composable
private fun TotalsCard(dto: MonthlyStatementDTO) {
    val colors = GestTheme.colors
    val t = dto.totals
    NavyCard(topPad = GestSpacing.xl) {
        // The label's weight of 1f fills the remaining width and pushes the counts text to the end
        // of the row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            GestKickerLabel(
                text = "Totali del mese",
                modifier = Modifier.weight(1f),
                onDark = true,
            )
            Text(
                "${t.bookings} ${bookingsWord(t.bookings)} · ${nightsLabel(t.nights)}",
                color = colors.textOnNavyMuted, style = GestType.caption,
            )
        }
        // GestFitText may shrink this amount to half size, from 30sp to 15sp, to fit long amounts.
        GestFitText(
            text = mgmtMoneyText(t.quotaHost),
            style = GestType.heroText.copy(fontSize = 30.sp), color = Color.White,
            minScale = 0.5f,
        )
        Text("Quota proprietario", color = colors.textOnNavyMuted, style = GestType.footnote)
        // A hairline divider in white at 14% alpha separates the main amount from the breakdown.
        Box(
            Modifier.fillMaxWidth().height(GestBorder.hairline).background(Color.White.copy(alpha = 0.14f))
        )
        Grid3(
            listOf(
                "Lordo" to mgmtMoneyText(t.lordo),
                "Detrazioni" to mgmtMoneyText(t.detrazioni),
                "Netto" to mgmtMoneyText(t.netto),
                "Commissione" to mgmtMoneyText(t.commissione),
                "City tax" to mgmtMoneyText(t.cityTax),
            ),
            true,
        )
    }
}
