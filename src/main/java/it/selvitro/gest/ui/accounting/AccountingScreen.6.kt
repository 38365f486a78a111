package it.selvitro.gest.ui.accounting

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import it.selvitro.gest.ui.components.GestFitText
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

/**
 * Stacks a small secondary-colored label above its value.
 */
@Composable
private fun Figure(label: String, value: String, color: Color, modifier: Modifier) {
    Column(modifier = modifier) {
        Text(label, style = GestType.micro, color = GestTheme.colors.textSecondary)
        // Value shrinks down to 70% of the headline size when it does not fit
        GestFitText(
            value,
            GestType.headline,
            color,
            minScale = 0.7f,
        )
    }
}

/**
 * Shows the error message with a retry action that calls onRetry on each tap.
 */
@Composable
private fun ErrorBox(message: String, onRetry: () -> Unit) {
    val c = GestTheme.colors
    Card {
        Text(message, style = GestType.footnote, color = c.textSecondary)
        // The retry action is plain Text made clickable, tagged "accounting-retry" so UI tests can
        // find and tap it.
        Text(
            "Riprova",
            style = GestType.bodySemibold,
            color = c.ink,
            modifier = Modifier.clickable(onClick = onRetry).testTag("accounting-retry"),
        )
    }
}
