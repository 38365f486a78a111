/*
 * Serializable data class holding one string key; equality and copies compare that key by value.
 */
package it.selvitro.gest.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data class HomePage(
    val key: String,
)
