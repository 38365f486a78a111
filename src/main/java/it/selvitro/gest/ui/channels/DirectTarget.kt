/*
 * Holds a property's id, title, platform and optional intro.
 */
package it.selvitro.gest.ui.channels

data class DirectTarget(
    val propertyId: String,
    val propertyTitle: String,
    val platform: String,
    val intro: String?,
)
