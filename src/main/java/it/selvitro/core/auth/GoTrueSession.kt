package it.selvitro.core.auth

/** The persisted session: tokens, absolute expiry (epoch ms) and the account's email. */
data class GoTrueSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresAtMs: Long,
    val email: String?,
)
