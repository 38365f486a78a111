/*
 * Serializable reply whose orgId defaults to null when the decoded input omits that field.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateOrgResponse(
    val orgId: String? = null,
)
