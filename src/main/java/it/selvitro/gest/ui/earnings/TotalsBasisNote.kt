/*
 * Lazy-list item showing a caption that explains which bookings and amounts the earnings totals
 * count.
 */
package it.selvitro.gest.ui.earnings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

/**
 * Padded at start, top and end only, leaving the bottom to the following item, and uses caption
 * style in the tertiary text color.
 */
internal val totalsBasisNote: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Solo prenotazioni confermate, contate nell'anno della data di arrivo. Importi lordi, al netto di nulla.", modifier = Modifier.padding(start = GestSpacing.xl, top = GestSpacing.xl, end = GestSpacing.xl), style = GestType.caption, color = GestTheme.colors.textTertiary)
}
