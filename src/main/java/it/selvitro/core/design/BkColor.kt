/*
 * Central palette for the core composables; screens refer to these names, so changing one value
 * recolours every use.
 */
package it.selvitro.core.design

import androidx.compose.ui.graphics.Color

/** Colours of the shared core screens (route map, chat list). */
object BkColor {
    val screen = Color(0xFFF5F7FA)
    val card = Color(0xFFFFFFFF)
    val card2 = Color(0xFFEEF2F7)
    val line = Color(0xFFDDE3EA)
    val ink = Color(0xFF14202E)
    val muted = Color(0xFF5B6B7C)
    val faint = Color(0xFF8D9AA8)
    val azure = Color(0xFF2F80ED)
}
