package it.selvitro.gest.data.model

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

// A null assignee is sent as an explicit JSON null.
data class AssignCleaningBody(val assignee: String?) {
    fun toJson(): JsonObject = buildJsonObject {
        // The "assignee" key is always present, holding either the string or null.
        put("assignee", assignee?.let { JsonPrimitive(it) } ?: JsonNull)
    }
}
