package it.selvitro.gest.ui.today

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

// The cleaning section lists the day's cleaning tasks under a header and a count of those marked done.
// ── Pulizie ───────────────────────────────────────────────────────────────────────
@Composable private fun CleaningSection(model: TodayViewModel) {
    val colors = GestTheme.colors
    val tint = HomeTodayTab.Cleanings.tint
    // A null list is treated as empty, so while loading the header reads 0/0 and no cards are
    // drawn.
    val cleanings = model.cleanings ?: emptyList()

    Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
        // Only the exact status "fatta" counts as done; any other value, including a differently
        // cased one, adds to the total only.
        val fatte = cleanings.count { it.status == "fatta" }
        SectionHeader(title = "Pulizie", subtitle = "$fatte/${cleanings.size}", tint = tint)

        // The empty message only appears once the list has loaded.
        if (model.cleanings != null && cleanings.isEmpty()) {
            Text("Nessuna pulizia in programma", color = colors.textTertiary, style = GestType.footnote)
        }
        cleanings.forEach { dto -> CleaningCard(model, dto, tint) }
    }
}
