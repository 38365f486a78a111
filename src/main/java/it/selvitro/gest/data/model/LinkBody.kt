/*
 * Serializable single-field body carrying one propertyId string.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LinkBody(val propertyId: String)
