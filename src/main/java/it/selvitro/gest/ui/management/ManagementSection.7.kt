package it.selvitro.gest.ui.management

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.gest.data.model.MonthlyStatementDTO
import it.selvitro.gest.ui.components.GestRowCard
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

// Renders the city tax summary row with its icon, caption and amount.
@Composable
private fun CityTaxCard(dto: MonthlyStatementDTO) {
    val colors = GestTheme.colors
    // Only start, end and top padding are set, so no space is added below the card.
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier.padding(
            start = GestSpacing.xl,
            end = GestSpacing.xl,
            top = GestSpacing.lg,
        ),
    ) {
        GestRowCard {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
            ) {
                // A fixed 40dp circle centres the 17dp icon, leaving about 11.5dp of navy margin
                // on each side.
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .size(40.dp)
                        .background(GestColor.navyDepth, CircleShape),
                ) {
                    // A null description marks the icon as decorative, so screen readers skip it
                    // and read the "City tax" label instead.
                    Icon(Icons.Outlined.AccountBalance, contentDescription = null,
                        tint = colors.signature, modifier = Modifier.size(17.dp))
                }
                // Weight 1f gives this column all width left after the fixed 40dp badge and the
                // amount, which pushes the amount to the row's end edge.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("City tax", style = GestType.calloutSemibold, color = colors.ink)
                    Text(cityTaxCaption(dto.totals, dto.configs),
                        style = GestType.caption, color = colors.textSecondary)
                }
                Text(mgmtMoneyText(dto.totals.cityTax),
                    style = GestType.title2, color = colors.ink)
            }
        }
    }
}
