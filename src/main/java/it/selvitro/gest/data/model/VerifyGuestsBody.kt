/*
 * Serializable single-field object carrying one Boolean verified flag, encoded under the key
 * verified.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class VerifyGuestsBody(val verified: Boolean)
