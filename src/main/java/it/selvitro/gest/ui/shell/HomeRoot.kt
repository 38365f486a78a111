/*
 * Serializable singleton carrying no data; every reference points to the same single instance.
 */
package it.selvitro.gest.ui.shell

import kotlinx.serialization.Serializable

@Serializable
object HomeRoot
