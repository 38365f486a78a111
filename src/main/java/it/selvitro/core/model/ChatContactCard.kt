/*
 * Serializable contact entry whose derived id joins kind, operator and optional driver.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatContactCard(
    val kind: String,
    val operatorId: String,
    val driverId: String? = null,
    val name: String
) {
    /**
     * A null driverId becomes "-", so kind "a" with operator "7" gives "a:7:-".
     */
    val id: String get() = "$kind:$operatorId:${driverId ?: "-"}"
}
