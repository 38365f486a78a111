/*
 * Holds three text lines, of which only itemsLine cannot be null.
 */
package it.selvitro.gest.ui.home

data class MissingBox(
    val excludedLine: String?,
    val unpricedLine: String?,
    val itemsLine: String,
)
