package it.selvitro.gest.ui.listings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

/** Nota piccola in colore secondario. */
@Composable
private fun Note(text: String) {
    Text(text, color = GestTheme.colors.textSecondary, style = GestType.footnote)
}

/**
 * Campo numerico a riga singola, allineato a destra, con segnaposto "0"
 * quando il valore è vuoto.
 */
@Composable
private fun AmountField(
    value: String,
    testTag: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = GestTheme.colors
    // The Decimal keyboard only picks the keyboard layout and does not filter input. Every edit
    // reaches onValueChange unchanged, so the caller must parse or reject the text.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.width(96.dp).testTag(testTag),
        textStyle = GestType.schedaValue(17.0).copy(color = c.ink, textAlign = TextAlign.End),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
        cursorBrush = SolidColor(c.ink),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterEnd) {
                // The placeholder is drawn before the inner field, so typed text sits on top of
                // it. It only shows while the value is empty and is never passed to onValueChange.
                // The Box's CenterEnd alignment keeps it at the right edge.
                if (value.isEmpty()) Text("0", color = c.textTertiary, style = GestType.schedaValue(17.0))
                inner()
            }
        },
    )
}

/** Riga etichetta + campo prezzo. Etichetta a sinistra, simbolo
 *  e cifra a destra. */
@Composable
private fun PriceRow(
    label: String,
    value: String,
    testTag: String,
    onValueChange: (String) -> Unit,
) {
    val c = GestTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = c.textPrimary,
            style = GestType.body,
        )
        // Simbolo dell'euro nel colore firma.
        Text("€", color = c.signatureText, style = GestType.schedaValue(17.0),
            modifier = Modifier.padding(end = 6.dp))
        AmountField(value, testTag, onValueChange)
    }
}
