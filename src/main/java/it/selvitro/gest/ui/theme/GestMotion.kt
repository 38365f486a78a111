package it.selvitro.gest.ui.theme

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring

/** Vocabolario di movimento fisico del linguaggio Gest. */
object GestMotion {
    /** Scala al tocco. */
    const val pressedScale = 0.965f

    /** Tilt all'indietro in gradi durante la pressione. */
    const val pressedTilt = 4.0f

    /**
     * Spring con parametri in stile SwiftUI: [response] quanto dura il
     * movimento (secondi), [damping] lo smorzamento (~0,6 = rimbalzo
     * percepibile, 1 = niente overshoot).
     */
    fun <T> swiftSpring(response: Double, damping: Float): SpringSpec<T> =
        spring(dampingRatio = damping, stiffness = stiffnessFor(response))

    /**
     * Compose springs have unit mass, so stiffness is the square of the angular frequency
     * 2π/response. For example, response 0.28 s gives about 22.4 rad/s, so stiffness is about 504.
     */
    fun stiffnessFor(response: Double): Float {
        val omega = 2.0 * Math.PI / response
        return (omega * omega).toFloat()
    }

    /** Spring rapida e nitida per le micro-pressioni. */
    fun <T> press(): SpringSpec<T> = swiftSpring(response = 0.28, damping = 0.62f)

    /** Spring più ampia per i cambi di stato. */
    fun <T> state(): SpringSpec<T> = swiftSpring(response = 0.38, damping = 0.78f)
}
