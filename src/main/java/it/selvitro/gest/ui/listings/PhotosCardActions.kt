/*
 * Builds the body of a per-photo actions sheet as a composable lambda object. It captures the
 * photo's position, the photo count and two shared states. Each visible row either calls the edit
 * model with the photo url and a target index, or flags the photo for deletion. Every press clears
 * actionsFor before running its action, so the sheet closes first.
 */
package it.selvitro.gest.ui.listings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import it.selvitro.gest.data.model.PhotoDTO
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestColors
import it.selvitro.gest.ui.theme.GestType

/** Photo actions: set as cover and move left (not for the first photo), move right (not for the last), delete. */
private class PhotosCardActions(
    private val index: Int,
    private val model: ListingEditViewModel,
    private val dto: PhotoDTO,
    private val count: Int,
    private val colors: GestColors,
    private val actionsFor: MutableState<PhotoDTO?>,
    private val confirmDelete: MutableState<PhotoDTO?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column {
            // Worked example: for index 2, the cover row moves the photo to 0 and the left row
            // moves it to 1. At index 0 neither row appears.
            if (index > 0) {
                val onMoveFirst = remember(model, dto) { { model.movePhoto(dto.url, 0) } }
                action(colors, actionsFor, "Rendi copertina", colors.ink, onMoveFirst)
                // Index is a remember key, so the lambda is rebuilt when the photo's position
                // changes instead of keeping a stale index - 1 target.
                val onMoveLeft = remember(model, dto, index) { { model.movePhoto(dto.url, index - 1) } }
                action(colors, actionsFor, "Sposta a sinistra", colors.ink, onMoveLeft)
            }
            // With count 3, only indices 0 and 1 get this row; from index 1 the photo moves to 2.
            if (index < count - 1) {
                val onMoveRight = remember(model, dto, index) { { model.movePhoto(dto.url, index + 1) } }
                action(colors, actionsFor, "Sposta a destra", colors.ink, onMoveRight)
            }
            // Delete does not call the model; it only stores the photo in confirmDelete, leaving
            // the removal to whatever reads that state.
            val onDelete = remember(dto) { { confirmDelete.value = dto } }
            action(
                colors,
                actionsFor,
                "Elimina foto…",
                GestColor.statusCancelled,
                onDelete,
            )
        }
    }

    /**
     * Draws one full-width tappable text row; state is the sheet's open-photo state and is set to
     * null on every press.
     */
    @Composable
    private fun action(
        colors: GestColors,
        state: MutableState<PhotoDTO?>,
        text: String,
        color: Color,
        onClick: () -> Unit,
    ) {
        // Closes the actions sheet before running the action.
        val onPress = remember(onClick) { { state.value = null; onClick() } }
        Text(
            text = text,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onPress)
                .padding(vertical = 12.dp),
            color = color,
            style = GestType.body,
        )
    }
}
