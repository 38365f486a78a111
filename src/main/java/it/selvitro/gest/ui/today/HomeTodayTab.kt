package it.selvitro.gest.ui.today

import androidx.compose.ui.graphics.Color

/**
 * Le quattro lenti filtrabili della Home sullo stesso elenco: Arrivi, Partenze, In casa e Pulizie.
 */
enum class HomeTodayTab(val key: String, val label: String, val tint: Color) {
    /**
     * Tints are RGB components from 0 to 1, fully opaque by default.
     */
    Arrivals("arrivals", "Arrivi", Color(0.24f, 0.47f, 0.85f)),
    Departures("departures", "Partenze", Color(0.89f, 0.42f, 0.29f)),
    InHouse("inHouse", "In casa", Color(0.2f, 0.58f, 0.36f)),
    Cleanings("cleanings", "Pulizie", Color(0.55f, 0.38f, 0.82f));
}
