/*
 * Declares a serializable data class wrapping one string id; equality compares that id.
 */
package it.selvitro.gest.ui.shell

import kotlinx.serialization.Serializable

@Serializable data class HomeListing(val id: String)
