package it.selvitro.gest.data.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** Json helpers: wrap a value as a JSON primitive, or JsonNull when it is null. */
fun jsonOrNull(v: Double?): JsonElement = v?.let { JsonPrimitive(it) } ?: JsonNull

/**
 * Kotlin never converts Int? or Boolean? to Double?, so each type needs its own overload.
 */
fun jsonOrNull(v: Int?): JsonElement = v?.let { JsonPrimitive(it) } ?: JsonNull

fun jsonOrNull(v: Boolean?): JsonElement = v?.let { JsonPrimitive(it) } ?: JsonNull

fun jsonOrNull(v: String?): JsonElement = v?.let { JsonPrimitive(it) } ?: JsonNull
