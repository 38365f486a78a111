/*
 * Provides Compose modifiers for press feedback and coloured shadows. gestPressable reads the
 * pressed state from its own interaction source, animates scale and tilt with the GestMotion press
 * spring, and triggers a haptic on press. Because indication is null, this transform is the only
 * visual press feedback. gestShadow draws a blurred rounded rectangle behind the content.
 * gestDepth stacks two of these shadows, while the card and FAB variants are single presets.
 */
package it.selvitro.gest.ui.theme

import android.graphics.BlurMaskFilter
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Feedback di pressione: scala di pressione + tilt di [GestMotion]
 * animati con spring, e un feedback tattile quando il pulsante viene
 * premuto.
 */
fun Modifier.gestPressable(enabled: Boolean = true, onClick: () -> Unit): Modifier = composed {
    // The same source is handed to clickable below; without that link collectIsPressedAsState
    // would never see a press and nothing would animate.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val haptics = LocalHapticFeedback.current

    // Keyed on pressed, so the effect restarts on every change, but the haptic fires only on the
    // transition to pressed, never on release.
    LaunchedEffect(pressed) {
        if (pressed) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    }

    // Both animations use the press spring: response 0.28 gives stiffness (2π / 0.28)² ≈ 22.44² ≈
    // 503.6, with damping 0.62 for a slight bounce.
    val scale by animateFloatAsState(
        targetValue = if (pressed) GestMotion.pressedScale else 1f,
        animationSpec = GestMotion.press(),
        label = "pressScale",
    )
    val tilt by animateFloatAsState(
        targetValue = if (pressed) GestMotion.pressedTilt else 0f,
        animationSpec = GestMotion.press(),
        label = "pressTilt",
    )

    // Scale and rotation are applied in the graphics layer, so layout size is unaffected. The
    // camera distance is multiplied by density.
    graphicsLayer {
        scaleX = scale
        scaleY = scale
        rotationX = tilt
        cameraDistance = 8 * density
    }.clickable(
        interactionSource = interaction,
        indication = null,
        enabled = enabled,
        onClick = onClick,
    )
}

/**
 * Ombra dal colore configurabile via framework `BlurMaskFilter`,
 * disegnata dietro il contenuto come rettangolo arrotondato spostato di [y].
 */
fun Modifier.gestShadow(color: Color, radius: Dp, y: Dp, cornerRadius: Dp): Modifier =
    drawBehind {
        val blur = radius.toPx()
        // A zero or negative radius draws nothing, since BlurMaskFilter needs a positive radius.
        if (blur <= 0f) return@drawBehind
        val canvas = drawContext.canvas
        val paint = Paint()
        // The framework paint is used because the Compose Paint has no mask filter property.
        paint.asFrameworkPaint().apply {
            isAntiAlias = true
            this.color = color.toArgb()
            maskFilter = BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL)
        }
        val offsetY = y.toPx()
        val corner = cornerRadius.toPx()
        // The rectangle keeps the content width and is shifted down by offsetY, e.g. y = 6.dp at
        // density 2 moves it 12 px.
        canvas.drawRoundRect(
            0f,
            offsetY,
            size.width,
            size.height + offsetY,
            corner,
            corner,
            paint,
        )
    }

/** Layer di elevazione a profondità: ombra ampia più ombra di contatto. */
fun Modifier.gestDepth(cornerRadius: Dp, elevated: Boolean = false): Modifier =
    this
        .gestShadow(
            color = Color.Black.copy(alpha = if (elevated) 0.16f else 0.10f),
            radius = if (elevated) 22.dp else 12.dp,
            y = if (elevated) 10.dp else 6.dp,
            cornerRadius = cornerRadius,
        )
        .gestShadow(
            color = Color.Black.copy(alpha = 0.10f),
            radius = if (elevated) 3.dp else 2.dp,
            y = 1.dp,
            cornerRadius = cornerRadius,
        )

/** Ombra soft per le card piatte. */
fun Modifier.gestCardShadow(cornerRadius: Dp): Modifier =
    gestShadow(color = Color.Black.copy(alpha = 0.05f), radius = 10.dp, y = 3.dp, cornerRadius = cornerRadius)

/** Ombra del pulsante flottante. */
fun Modifier.gestFabShadow(cornerRadius: Dp): Modifier =
    gestShadow(color = Color.Black.copy(alpha = 0.18f), radius = 12.dp, y = 4.dp, cornerRadius = cornerRadius)
