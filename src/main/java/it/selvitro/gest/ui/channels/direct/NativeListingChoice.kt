/*
 * Holds one listing option: id and title, with city and photo URL optional.
 */
package it.selvitro.gest.ui.channels.direct

data class NativeListingChoice(
    val id: String,
    val title: String,
    val city: String? = null,
    val photoUrl: String? = null,
)
