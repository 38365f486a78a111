/*
 * An inbox row as the API returns it; every field except id, kind and channel may be absent and
 * then takes its default.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/** A row of the inbox: a direct conversation (`kind` "direct") or an OTA thread. */
@Serializable
data class InboxItemDTO(
    val id: String,
    val kind: String,
    val channel: String,
    val guestName: String? = null,
    val propertyTitle: String? = null,
    val preview: String? = null,
    val lastMessageAt: String? = null,
    val unread: Int = 0,
    val closed: Boolean = false,
) {
    /**
     * Exact, case-sensitive match; any other kind counts as not direct.
     */
    val isDirect: Boolean get() = kind == "direct"
}
