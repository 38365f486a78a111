package it.selvitro.gest.ui.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.HomeWork
import androidx.compose.ui.graphics.vector.ImageVector

/** Icons with a fixed meaning across the app. */
object GestAppSymbols {
    /** Properties (strutture). */
    val properties: ImageVector get() = Icons.Outlined.HomeWork

    /** Row disclosure chevron; mirrored in right-to-left layouts. */
    val chevron: ImageVector get() = Icons.AutoMirrored.Outlined.KeyboardArrowRight
}
