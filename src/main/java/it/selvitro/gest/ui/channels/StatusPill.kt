package it.selvitro.gest.ui.channels

import androidx.compose.ui.graphics.Color

/** Pastiglia di stato del canale: testo, colore e tipo. */
data class StatusPill(val text: String, val color: Color, val kind: PillKind)
