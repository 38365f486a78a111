/*
 * Serializable body wrapping a single nullable notes string that, unlike BestChannelDTO's fields,
 * has no default value.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BookingNotesBody(val notes: String?)
