/*
 * Serializable wrapper that decodes a response object whose ops field holds one StayOpsDTO.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StayOpsResponse(val ops: StayOpsDTO)
