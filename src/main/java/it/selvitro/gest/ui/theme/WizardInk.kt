package it.selvitro.gest.ui.theme

import androidx.compose.ui.graphics.Color

/** Wizard ink palette — fixed, NON adaptive: the onboarding wizard keeps the same
 *  colors in dark mode too. */
object WizardInk {
    /**
     * These are plain constants, not read from LocalGestColors, so GestTheme's darkTheme never
     * changes them.
     */
    val paper = Color(0xFFFAF8F4)
    val card = Color(0xFFFFFFFF)
    val line = Color(0xFFDBD9D1)
    val muted = Color(0xFF666B75)
    val faint = Color(0xFFA8ABB3)
}
