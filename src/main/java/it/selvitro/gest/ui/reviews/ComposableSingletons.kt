package it.selvitro.gest.ui.reviews

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import it.selvitro.gest.ui.components.GestPageHero

/**
 * Intestazione della schermata Recensioni.
 */
@Suppress("PrivatePropertyName", "unused")
internal val reviewsHero: @Composable () -> Unit = {
    GestPageHero(
        eyebrow = "La voce degli ospiti",
        title = "Recensioni",
        icon = Icons.Filled.Star,
    )
}
