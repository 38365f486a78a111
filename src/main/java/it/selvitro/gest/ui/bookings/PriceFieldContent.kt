/*
 * Shows the optional total price input as a row, with a fixed euro sign in front of a
 * decimal-keyboard text field. The raw text is passed up unparsed through the callback, so turning
 * it into a number is left to the caller.
 */
package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import it.selvitro.gest.ui.theme.GestColors
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestType

@Composable
internal fun ColumnScope.createPriceFields(
    c: GestColors,
    priceText: String,
    onPriceText: (String) -> Unit,
) {
    // The start padding applies to the whole row, so the euro sign and the field are indented
    // together.
    Row(
        modifier = Modifier.padding(start = GestSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("€", style = GestType.bodySemibold, color = c.ink)
        // Tabular figures give each digit the same width, so amounts line up.
        FieldRow(
            value = priceText,
            onValueChange = onPriceText,
            placeholder = "Importo totale (facoltativo)",
            testTag = "create-booking-price-field",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            textStyle = GestType.tabularNumbers(15.0, FontWeight.Normal),
        )
    }
}
