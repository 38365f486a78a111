package it.selvitro.gest.ui.citytax

import androidx.compose.ui.graphics.Color
import it.selvitro.gest.ui.theme.GestColor

/** Etichetta di stato: il testo e la tinta che lo accompagna. */
data class StatusChip(val text: String, val tone: ChipTone) {
    /**
     * ToSend and Unset share the pending colour; only Sent and Empty take colours from the caller.
     */
    fun color(accentBlue: Color, tertiary: Color): Color = when (tone) {
        ChipTone.ToSend -> GestColor.statusPending
        ChipTone.Sent -> accentBlue
        ChipTone.Paid -> GestColor.statusConfirmed
        ChipTone.Unset -> GestColor.statusPending
        ChipTone.Empty -> tertiary
    }
}
