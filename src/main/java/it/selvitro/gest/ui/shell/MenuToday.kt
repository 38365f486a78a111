/*
 * Serializable singleton with no state, so encoding it writes no fields.
 */
package it.selvitro.gest.ui.shell

import kotlinx.serialization.Serializable

@Serializable
object MenuToday
