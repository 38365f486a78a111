package it.selvitro.gest.ui.listings

/** Bozza editabile di una highlight. */
data class HighlightForm(
    val id: Long,
    val title: String,
    val subtitle: String,
    /** Highlight icon key; may be null. */
    val icon: String? = null,
)
