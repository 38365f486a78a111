package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/** Corpo per l'invio di un messaggio. */
@Serializable
data class SendMessageBody(val text: String)
