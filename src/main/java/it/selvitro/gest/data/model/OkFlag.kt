package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/** `{ ok: boolean }` response where `ok` is required. */
@Serializable
data class OkFlag(val ok: Boolean)
