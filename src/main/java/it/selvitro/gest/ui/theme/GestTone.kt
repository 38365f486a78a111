package it.selvitro.gest.ui.theme

/** Tone of a status message; each tone picks its color from [GestColors]. */
enum class GestTone {
    Danger,
}
