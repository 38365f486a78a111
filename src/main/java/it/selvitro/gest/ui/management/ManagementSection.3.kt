package it.selvitro.gest.ui.management

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.gest.data.model.PropertyStatementConfigDTO
import it.selvitro.gest.ui.components.GestRowCard
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestPressable

/*
 * Card with the management conditions of a property: shows the commission grid when the
 * configuration is set, otherwise a "to be set" badge and a hint. Tapping it opens the editor.
 */
@Composable
private fun ConfigCard(cfg: PropertyStatementConfigDTO, showsTitle: Boolean, onClick: () -> Unit) {
    val c = GestTheme.colors
    // A single flag drives both the "to be set" badge and the body, so the header and the body
    // always agree.
    val configured = cfg.config.isConfigured
    GestRowCard(
        modifier = Modifier
            .gestPressable(onClick = onClick)
            .semantics { contentDescription = "Tocca per modificare i parametri di gestione" }
            .testTag("management-config-${cfg.propertyId}"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
            Text(
                text = if (showsTitle) cfg.propertyTitle else "Condizioni di gestione",
                style = GestType.headline, color = c.ink,
                modifier = Modifier.weight(1f, fill = false),
            )
            if (!configured) {
                Text(
                    "DA IMPOSTARE",
                    color = GestColor.statusPending,
                    style = GestType.micro.copy(letterSpacing = 0.6.sp),
                    modifier = Modifier
                        .background(GestColor.statusPending.copy(alpha = 0.14f), CircleShape)
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                )
            }
            // Weighted spacer that pushes the edit icon to the row's end. The title is weighted
            // without fill, so a long title is limited to its share of the row instead of pushing
            // the badge and icon out.
            Box(Modifier.weight(1f))
            Box(
                Modifier
                    .size(26.dp)
                    .background(c.navy.copy(alpha = 0.08f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // No content description here because the card's own semantics already announce
                // the tap-to-edit action.
                Icon(Icons.Outlined.Edit, null, tint = c.ink, modifier = Modifier.size(13.dp))
            }
        }
        Box(Modifier.height(GestSpacing.md))
        if (configured) {
            Grid3(
                listOf(
                    "Commissione" to commissionText(cfg.config),
                    "Costo canale" to mgmtPercentText(cfg.config.channelFeePercent),
                    "Ritenuta" to mgmtPercentText(cfg.config.taxWithholdingPercent),
                    "City tax" to cityTaxRateText(cfg.config.cityTaxAdultNight),
                ),
                false,
            )
        } else {
            Text(
                "Commissione, base di calcolo, detrazioni di canale, ritenuta e city tax non sono ancora impostate: il consuntivo mostra solo i lordi. Tocca per impostarle.",
                style = GestType.footnote, color = c.textSecondary,
            )
        }
    }
}
