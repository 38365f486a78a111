package it.selvitro.gest.ui.management

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import it.selvitro.gest.data.model.MonthlyStatementDTO
import it.selvitro.gest.data.model.PropertyStatementConfigDTO
import it.selvitro.gest.ui.components.GestSectionHeader
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

/**
 * Lists each config as a card under one header; tapping a card passes that same config to onEdit.
 */
@Composable
private fun ConfigSection(dto: MonthlyStatementDTO, onEdit: (PropertyStatementConfigDTO) -> Unit) {
    Column(
        modifier = Modifier.padding(start = GestSpacing.xl, top = GestSpacing.xl, end = GestSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.lg),
    ) {
        GestSectionHeader("Parametri di gestione")
        // With no configs the header still shows and this footnote takes the place of the cards,
        // since the loop below then draws nothing.
        if (dto.configs.isEmpty()) {
            Text(
                "Nessuna struttura nel perimetro selezionato.",
                style = GestType.footnote,
                color = GestTheme.colors.textSecondary,
            )
        }
        dto.configs.forEach { cfg ->
            // Card titles are only needed when more than one property is listed
            val showsTitle = dto.configs.size > 1
            ConfigCard(
                cfg = cfg,
                showsTitle = showsTitle,
                onClick = { onEdit(cfg) },
            )
        }
    }
}
