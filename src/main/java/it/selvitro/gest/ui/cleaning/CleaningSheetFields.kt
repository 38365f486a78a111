/*
 * Renders the optional assignee, cost and notes inputs of the cleaning form, each bound both ways
 * to a MutableState the caller owns: the field shows state.value and every edit overwrites it.
 * Dividers separate the three inputs, and the cost input sits in a row after a currency sign.
 * Nothing here validates or converts text, so the cost stays a raw string.
 */
package it.selvitro.gest.ui.cleaning

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import it.selvitro.gest.ui.components.GestFormDivider
import it.selvitro.gest.ui.components.GestFormField
import it.selvitro.gest.ui.theme.GestColors
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestType

@Composable
internal fun ColumnScope.CleaningSheetFields(
    assignee: MutableState<String>,
    colors: GestColors,
    costText: MutableState<String>,
    notes: MutableState<String>,
) {
      // Words capitalization suits names typed into this field.
      GestFormField(
        placeholder = "Addetto (facoltativo)",
        value = assignee.value,
        onValueChange = { assignee.value = it },
        testTag = "cleaning-create-assignee",
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
      )
      GestFormDivider()
      // Cost field with a leading currency sign
      Row(
        modifier = Modifier.padding(start = GestSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The sign is fixed text outside the field, so costText never contains it.
        Text(
          text = "€",
          style = GestType.bodySemibold,
          color = colors.ink,
        )
        // KeyboardType.Decimal only chooses the soft keyboard layout and applies no filter, so
        // costText keeps whatever text is entered.
        GestFormField(
          placeholder = "Costo (facoltativo)",
          value = costText.value,
          onValueChange = { costText.value = it },
          testTag = "cleaning-create-cost",
          keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
      }
      GestFormDivider()
      // This is the only field here that sets singleLine to false, so notes can span several
      // lines.
      GestFormField(
        placeholder = "Note (facoltative)",
        value = notes.value,
        onValueChange = { notes.value = it },
        testTag = "cleaning-create-notes",
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        singleLine = false,
      )
}
