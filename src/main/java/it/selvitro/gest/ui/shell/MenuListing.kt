/*
 * Serializable value carrying one string id, with equality and hashing by that id.
 */
package it.selvitro.gest.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data class MenuListing(val id: String)
