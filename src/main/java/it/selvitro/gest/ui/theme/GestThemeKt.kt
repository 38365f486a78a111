@file:JvmName("GestThemeKt")

package it.selvitro.gest.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/** Active [GestColors]; defaults to the light palette. */
internal val LocalGestColors = staticCompositionLocalOf { GestColor.light }

/**
 * Root composable wrapping the app. Provides the [GestColors] for the active
 * scheme via [LocalGestColors] and a matching Material 3 [MaterialTheme], so
 * native M3 controls still pick up brand colors.
 */
@Composable
fun GestTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The palette is picked once and feeds both the M3 scheme and the provider, so M3 controls and
    // Gest colors always match.
    val palette = if (darkTheme) GestColor.dark else GestColor.light

    // Minimal M3 color scheme keyed off the palette — enough for native controls.
    val scheme = if (darkTheme) {
        // M3 roles not passed here keep the darkColorScheme defaults, not brand colors.
        darkColorScheme(
            primary = palette.signature,
            background = palette.background,
            surface = palette.surface,
            onSurface = palette.textPrimary,
        )
    } else {
        lightColorScheme(
            primary = palette.signature,
            background = palette.background,
            surface = palette.surface,
            onSurface = palette.textPrimary,
        )
    }

    // MaterialTheme sits inside the provider, so content sees both. Since the local is static, a
    // palette change recomposes the whole subtree.
    CompositionLocalProvider(LocalGestColors provides palette) {
        MaterialTheme(
            colorScheme = scheme,
            content = content,
        )
    }
}
