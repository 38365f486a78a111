/*
 * Shows the property selector of the cleaning form, or an explanatory message when the view model
 * has no properties. Options are built from vm.properties as id and title pairs, and selecting one
 * stores its id in propertyId.
 */
package it.selvitro.gest.ui.cleaning

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import it.selvitro.gest.ui.components.GestFormPickerRow
import it.selvitro.gest.ui.theme.GestColors
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestType

@Composable
internal fun ColumnScope.CleaningSheetPropertyPicker(
    vm: CleaningViewModel,
    colors: GestColors,
    propertyId: MutableState<String?>,
) {
      if (vm.properties.isEmpty()) {
        Text(
          text = "Nessuna struttura disponibile. Riapri la sezione Pulizie per ricaricare l'elenco.",
          style = GestType.body,
          color = colors.textSecondary,
          modifier = Modifier.padding(GestSpacing.lg),
        )
      } else {
        GestFormPickerRow(
          label = null,
          value = vm.propertyTitle(propertyId.value ?: "") ?: "Struttura",
          options = vm.properties.map { it.id to it.title },
          testTag = "cleaning-create-property",
          onSelect = { id -> propertyId.value = id },
        )
      }
}
