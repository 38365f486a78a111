/*
 * Holds a kotlinx.serialization payload of optional thread details, a required message list and an
 * optional error string.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class OtaThreadDTO(
    val thread: Thread? = null,
    val messages: List<Message>,
    val error: String? = null
) {
    @Serializable
    data class Message(
        val id: String,
        val author: String,
        val text: String,
        val sentAt: String? = null
    )

    @Serializable
    data class Thread(
        val id: String,
        val provider: String,
        val title: String? = null,
        val closed: Boolean,
    )
}
