/*
 * Holds a single booking id string, serializable with kotlinx.serialization.
 */
package it.selvitro.gest.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data class MenuBooking(val id: String)
