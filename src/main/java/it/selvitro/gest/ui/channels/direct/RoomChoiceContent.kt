/*
 * Renders the text part of a room choice row: the title, in primary colour and body style.
 */
package it.selvitro.gest.ui.channels.direct

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import it.selvitro.gest.ui.theme.GestColors
import it.selvitro.gest.ui.theme.GestType

@Composable
internal fun RowScope.RoomChoiceContent(
    choice: NativeRoomChoice,
    colors: GestColors,
) {
    Text(
        text = choice.title,
        modifier = Modifier.weight(1f),
        color = colors.textPrimary,
        style = GestType.bodyMedium,
    )
}
