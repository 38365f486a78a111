package it.selvitro.gest.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Palette Gest, risolta per il tema corrente (light/dark). Espone anche
 * le tinte derivate più usate come proprietà convenience.
 */
data class GestColors(
    // Brand
    val navy: Color,
    val signature: Color,
    val accentBlue: Color,
    // Superfici
    val background: Color,
    val surface: Color,
    val surfaceRaised: Color,
    val border: Color,
    val borderStrong: Color,
    val bubbleGuest: Color,
    // Testo
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    // Stato
    val isDark: Boolean,
    /** Colore per linee/testo; per default uguale a [navy]. */
    val ink: Color = navy,
    /** Superficie a card/bolla; per default bianco. */
    val card: Color = Color.White,
    /** Oro in forma di testo. */
    val signatureText: Color = Color(0xFF85660B),
    /** Barra di canale del header; per default uguale a [navy]. */
    val channelDirectBar: Color = navy,
) {
    /** Testo su superficie navy scura (costante nei due temi). */
    val textOnNavy: Color get() = GestColor.textOnNavy

    /** Testo sfumato su superficie navy scura (costante nei due temi). */
    val textOnNavyMuted: Color get() = GestColor.textOnNavyMuted

    /** Testo su superficie oro satura (costante nei due temi). */
    val textOnSignature: Color get() = GestColor.textOnSignature

    /** Rosso per errori e azioni distruttive; sul tema scuro la tinta chiara resta leggibile. */
    val danger: Color get() = if (isDark) GestColor.negativeOnNavy else GestColor.statusCancelled

    /** Ambra degli avvisi in forma di testo. */
    val warning: Color get() = if (isDark) GestColor.statusPending else signatureText

    /** Rosso bacca delle conferme delicate. */
    val berry: Color get() = if (isDark) Color(0xFFE58AA8) else Color(0xFF9C2750)

    /** Testo attenuato: [textSecondary]. */
    val muted: Color get() = textSecondary

    /** Inchiostro tenue per testi secondari e contorni attivi: [textSecondary]. */
    val inkSoft: Color get() = textSecondary

    /** Fondo tenue di bolle e pillole non selezionate: [bubbleGuest]. */
    val softFill: Color get() = bubbleGuest

    /** Fondo delle pillole non selezionate: [bubbleGuest]. */
    val tinted: Color get() = bubbleGuest

    /** Carta: testo chiaro sulle superfici navy (costante nei due temi). */
    val paper: Color get() = Color(0xFFFAF8F4)

    /** Gradiente lineare dell'accento oro, da opacità 0,85 a 0,25. */
    val goldEdge: Brush
        get() = Brush.linearGradient(
            colors = listOf(signature.copy(alpha = 0.85f), signature.copy(alpha = 0.25f)),
        )
}
