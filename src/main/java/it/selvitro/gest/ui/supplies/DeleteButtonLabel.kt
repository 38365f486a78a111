/*
 * Builds the delete button label with the item's name in quotes, drawn in the cancelled-status
 * colour, for example Elimina "Sapone".
 */
package it.selvitro.gest.ui.supplies

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import it.selvitro.gest.data.model.SupplyItemDTO
import it.selvitro.gest.ui.theme.GestColor

@Composable
internal fun RowScope.DeleteButtonLabel(item: SupplyItemDTO) {
    Text(text = "Elimina \"${item.name}\"", color = GestColor.statusCancelled)
}
