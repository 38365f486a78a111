/*
 * Models a channel's link status, built from server state strings, and derives the Italian labels
 * shown on its action button.
 */
package it.selvitro.gest.ui.channels.direct

sealed interface NativeLinkState {
    val isLinked: Boolean
        get() = this == Linked

    /**
     * Every state except Activating allows connecting, and fromServer never produces Activating.
     */
    val canConnect: Boolean
        get() = this != Activating

    val actionTitle: String
        get() = when (this) {
            is Linked, is Pending -> "Ricollega"
            is Activating -> "In attivazione"
            else -> "Collega"
        }

    fun buttonTitle(ota: NativeOTA): String = if (this == Activating) {
        "${ota.title} in attivazione da SelviTro"
    } else {
        "$actionTitle ${ota.title}"
    }

    data object NotLinked : NativeLinkState
    data object Linked : NativeLinkState
    data object Pending : NativeLinkState
    data object Activating : NativeLinkState
    data class Unknown(val message: String) : NativeLinkState

    companion object {
        /**
         * Only "connected", "pending" and "unknown" get their own states; null or any other
         * string, such as "disconnected", yields NotLinked.
         */
        fun fromServer(state: String?, message: String?): NativeLinkState = when (state) {
            "connected" -> Linked
            "pending" -> Pending
            "unknown" -> Unknown(message ?: "Stato non disponibile in questo momento.")
            else -> NotLinked
        }
    }
}
