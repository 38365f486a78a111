/*
 * Serializable value holding one string key, compared and hashed only by that key.
 */
package it.selvitro.gest.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data class MenuPage(val key: String)
