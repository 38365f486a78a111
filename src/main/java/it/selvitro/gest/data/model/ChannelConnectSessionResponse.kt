/*
 * Serializable data class holding one url string, mapped by kotlinx.serialization to a
 * single-field object.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChannelConnectSessionResponse(val url: String)
