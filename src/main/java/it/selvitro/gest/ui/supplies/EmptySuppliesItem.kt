/*
 * Fills a lazy list item with an empty-state card whose icon and title follow the current value of
 * the shared category state.
 */
package it.selvitro.gest.ui.supplies

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocalLaundryService
import androidx.compose.material.icons.outlined.ShoppingBasket
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import it.selvitro.gest.ui.components.GestEmptyCard

@Composable
internal fun LazyItemScope.EmptySuppliesItem(category: MutableState<String>) {
    GestEmptyCard(
        icon = if (category.value == "lavanderia") Icons.Outlined.LocalLaundryService else Icons.Outlined.ShoppingBasket,
        title = "Nessuna voce in ${supplyCategoryLabel(category.value)}",
        message = "Qui tieni il conto delle scorte: quantità, unità e soglia minima. Tocca + per aggiungere la prima voce.",
    )
}
