/*
 * Serializable value holding one string key, so two instances are equal when their keys match.
 */
package it.selvitro.gest.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data class MenuPlaceholder(val key: String)
