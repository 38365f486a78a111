/*
 * Declares a serializable data class holding one string id.
 */
package it.selvitro.gest.ui.shell

import kotlinx.serialization.Serializable

@Serializable data class HomeBooking(val id: String)
