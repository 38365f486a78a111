package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/** Riga della disposizione letti: stanza e relativi letti. */
@Serializable
data class ListingSleepingRowDTO(val room: String, val beds: String)
