/*
 * Serializable data class holding one propertyId string, encoded by kotlinx.serialization as a
 * single-field object.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChannelConnectSessionBody(val propertyId: String)
