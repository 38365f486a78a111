package it.selvitro.gest.ui.components

/** Brand tone: [Dark] renders the wordmark in white with a soft shadow, [Light] uses the theme text colors. */
enum class BrandTone { Light, Dark }
