/*
 * Serializable singleton with no fields, so every reference is the same instance.
 */
package it.selvitro.gest.ui.shell

import kotlinx.serialization.Serializable

@Serializable
object MenuRoot
