/*
 * Pairs a request value with its serializer, so the API layer can encode any body type with
 * gestJson only when the body is sent.
 */
package it.selvitro.gest.data

import it.selvitro.gest.data.model.gestJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject

/** A request body: a value with its serializer, encoded with [gestJson] when sent. */
class JsonBody<T>(private val serializer: KSerializer<T>, private val value: T) {
    /**
     * Encodes the value again on every call.
     */
    fun encode(): String = gestJson.encodeToString(serializer, value)

    companion object {
        /** A body built by hand, sent as it is (explicit nulls included). */
        fun raw(json: JsonObject): JsonBody<JsonObject> = JsonBody(JsonObject.serializer(), json)
    }
}
