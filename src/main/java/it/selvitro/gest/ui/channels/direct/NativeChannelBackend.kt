package it.selvitro.gest.ui.channels.direct

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Serializza una mappa di stringhe come oggetto JSON. */
internal fun bodyOf(json: Map<String, String>): String =
    JsonObject(json.mapValues { JsonPrimitive(it.value) }).toString()
