package it.selvitro.gest.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/// Corner radius scale (incl. the badge/tag chip radius of 8dp).
object GestRadius {
    val none: Dp = 0.dp
    /**
     * The scale is not evenly stepped: sm is 3dp, md 4dp, then badge 8dp.
     */
    val sm: Dp = 3.dp
    val md: Dp = 4.dp
    /// Badges and small status chips.
    val badge: Dp = 8.dp
    val lg: Dp = 12.dp
    val xl: Dp = 16.dp
    /// Full-width call-to-action buttons.
    val button: Dp = xl
    /// Fully rounded ends, whatever the height.
    val pill: Dp = 999.dp
}
