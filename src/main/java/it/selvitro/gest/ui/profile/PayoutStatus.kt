/*
 * Holds a payout status label together with its display color.
 */
package it.selvitro.gest.ui.profile

import androidx.compose.ui.graphics.Color

data class PayoutStatus(val label: String, val color: Color)
