/*
 * An action's id, title and target; kind defaults to Intent.
 */
package it.selvitro.gest.ui.bookings

data class DetailAction(
    val id: String,
    val title: String,
    val target: String,
    val kind: DetailActionKind = DetailActionKind.Intent
)
