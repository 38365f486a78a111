package it.selvitro.gest.ui.theme

import androidx.compose.runtime.Composable

/**
 * Facade: `GestTheme.colors.signature`.
 * `GestTheme.colors` resolves to the active scheme's [GestColors] via
 * [LocalGestColors].
 */
object GestTheme {
    val colors: GestColors
        /**
         * This can only be read during composition. Outside GestTheme it yields the light palette.
         */
        @Composable get() = LocalGestColors.current
}
