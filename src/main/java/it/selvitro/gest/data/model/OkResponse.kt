package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/** `{ ok: true }` response where `ok` is optional. */
@Serializable
data class OkResponse(
    val ok: Boolean? = null,
)
