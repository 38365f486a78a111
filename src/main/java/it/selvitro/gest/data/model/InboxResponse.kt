/*
 * Serializable payload holding inbox items and an Ota availability flag.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class InboxResponse(
    val items: List<InboxItemDTO>,
    val ota: Ota,
) {
    /**
     * A missing reason decodes as null.
     */
    @Serializable data class Ota(val available: Boolean, val reason: String? = null)
}
