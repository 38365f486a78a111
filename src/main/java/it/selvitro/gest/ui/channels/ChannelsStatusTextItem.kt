/*
 * Shows a status message as plain footnote text in the cancelled-status color, padded on both
 * sides and on top but not below, for use as an item in the channels list.
 */
package it.selvitro.gest.ui.channels

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestType

/** Messaggio di stato in testo semplice. */
@Composable
internal fun LazyItemScope.ChannelsStatusTextItem(msg: String) {
        Text(
            text = msg,
            style = GestType.footnote,
            color = GestColor.statusCancelled,
            modifier = Modifier.padding(start = GestSpacing.xl, top = GestSpacing.lg, end = GestSpacing.xl),
        )
}
