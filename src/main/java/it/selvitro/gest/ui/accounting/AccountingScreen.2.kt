package it.selvitro.gest.ui.accounting

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import it.selvitro.gest.ui.components.GestFilterPill
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme

/**
 * Holds no state: the highlighted pill always comes from the caller's period.
 */
@Composable
private fun PeriodPicker(period: AccountingPeriod, onPeriodSelected: (AccountingPeriod) -> Unit) {
    Row(
        modifier = Modifier.testTag("accounting-period"),
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
    ) {
        // Pills follow the enum's declaration order, and each test tag uses the constant's name,
        // so reordering or renaming a period changes the layout or the tags.
        AccountingPeriod.entries.forEach { option ->
            GestFilterPill(
                title = option.title,
                selected = option == period,
                // Re-selecting the current period is a no-op.
                onClick = { if (option != period) onPeriodSelected(option) },
                modifier = Modifier.testTag("accounting-period-${option.name}"),
            )
        }
    }
}

// ──────────────────────────────────────────────────────────────────────
// Design-system components
// ──────────────────────────────────────────────────────────────────────

@Composable
private fun Card(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = GestTheme.colors
    val shape = RoundedCornerShape(GestRadius.lg)
    // Background and border come before padding so both cover the full card, with padding inside
    // them; sharing one shape keeps the border on the rounded corners.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.surfaceRaised, shape)
            .border(GestBorder.hairline, colors.border, shape)
            .padding(GestSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
        content = content,
    )
}
