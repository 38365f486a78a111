/*
 * Defines the light, dark and system-following theme choices, each with a stored key and a display
 * label.
 */
package it.selvitro.gest.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable

enum class GestAppearance(val key: String, val label: String) {
    Light("light", "Chiaro"),
    Dark("dark", "Scuro"),
    System("system", "Automatico");

    @Composable
    fun isDark(): Boolean = when (this) {
        Light -> false
        Dark -> true
        System -> isSystemInDarkTheme()
    }

    companion object {
        /**
         * A null or unrecognised key falls back to Light.
         */
        fun from(key: String?): GestAppearance =
            entries.firstOrNull { it.key == key } ?: Light
    }
}
