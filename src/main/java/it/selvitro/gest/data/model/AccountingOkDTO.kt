/*
 * Serializable reply whose only content is a boolean ok flag.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AccountingOkDTO(val ok: Boolean)
