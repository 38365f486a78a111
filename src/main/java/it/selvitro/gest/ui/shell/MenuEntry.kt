package it.selvitro.gest.ui.shell

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One row of the Menu screen.
 */
data class MenuEntry(
    val key: String,
    val title: String,
    val icon: ImageVector,
    val task: String,
    /** False when the entry's screen isn't built yet. */
    val implemented: Boolean = false,
)
