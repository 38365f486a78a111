package it.selvitro.core.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** GoTrue's token reply (password, refresh_token and pkce grants, signup verify). */
@Serializable
data class GoTrueTokenResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    /** Seconds from now. */
    @SerialName("expires_in") val expiresIn: Long,
)
