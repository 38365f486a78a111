package it.selvitro.gest.data.model

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A single operation’s editable fields. [fields] maps server field name → a typed value;
 * [OpsValue.Null] entries are sent as JSON null.
 */
data class OpsPatch(val fields: Map<String, OpsValue>) {

    /** Serialize the fields to a JSON object. */
    fun toJson(): JsonObject = JsonObject(
        fields.mapValues { (_, v) ->
            when (v) {
                is OpsValue.Text -> JsonPrimitive(v.value)
                is OpsValue.IntValue -> JsonPrimitive(v.value)
                is OpsValue.Bool -> JsonPrimitive(v.value)
                // Keeps the key with an explicit null instead of dropping it. The when covers
                // every OpsValue subtype, so adding a new one fails to compile until handled here.
                OpsValue.Null -> JsonNull
            }
        }
    )
}
