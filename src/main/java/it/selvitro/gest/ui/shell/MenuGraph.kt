/*
 * A data-free singleton marked serializable for use with kotlinx.serialization.
 */
package it.selvitro.gest.ui.shell

import kotlinx.serialization.Serializable

@Serializable
object MenuGraph
