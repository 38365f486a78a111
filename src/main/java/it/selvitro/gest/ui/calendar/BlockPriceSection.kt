/*
 * Renders the price-mode pills and, below them, the control for the chosen mode: nothing for Keep,
 * an amount field for Set, a note for Reset.
 */
package it.selvitro.gest.ui.calendar

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import it.selvitro.gest.ui.theme.GestColors
import it.selvitro.gest.ui.theme.GestType

@Composable
internal fun PriceSection(
    c: GestColors,
    price: MutableState<BlockPrice>,
    priceText: MutableState<String>,
) {
    // The tapped index maps back to an entry because the labels are listed in entries order.
    Pills(BlockPrice.entries.map { it.label }, price.value.ordinal, "block-price") {
        price.value = BlockPrice.entries[it]
        // Only an explicit price keeps the typed amount
        if (price.value != BlockPrice.Set) priceText.value = ""
    }
    when (price.value) {
        BlockPrice.Keep -> {}
        BlockPrice.Set -> PriceField(priceText.value) { priceText.value = it }
        BlockPrice.Reset -> Text(
            "Il prezzo per queste date tornerà al valore predefinito della struttura.",
            color = c.textSecondary,
            style = GestType.footnote,
        )
    }
}
