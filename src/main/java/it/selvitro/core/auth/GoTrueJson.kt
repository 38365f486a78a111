/*
 * Pulls the few values the app needs out of GoTrue replies and access tokens without full models;
 * every helper returns null or a default on unreadable input instead of throwing.
 */
package it.selvitro.core.auth

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** JSON settings for GoTrue's replies, which carry more fields than the app reads. */
val goTrueJson: Json = Json { ignoreUnknownKeys = true }

/**
 * Null for text that is not JSON and for JSON whose root is not an object.
 */
private fun objectOrNull(text: String): JsonObject? =
    runCatching { goTrueJson.parseToJsonElement(text).jsonObject }.getOrNull()

/**
 * A missing key, a JSON null, a nested value or a blank string all give null.
 */
private fun JsonObject.text(key: String): String? =
    (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

/** GoTrue's human-readable error text (`msg`, `error_description` or `message`), if any. */
fun goTrueMessage(body: String): String? {
    val o = objectOrNull(body) ?: return null
    return o.text("msg") ?: o.text("error_description") ?: o.text("message")
}

/**
 * A signup for an email that already has an account is answered like a new one, but with no
 * identities: that is the only way to tell the two apart.
 */
fun signUpStartOutcome(body: String): SignUpStart {
    val o = objectOrNull(body) ?: return SignUpStart.CodeSent
    val user = (o["user"] as? JsonObject) ?: o
    // Identities are looked up under user when present, else at the root;
    // {"user":{"identities":[]}} gives AlreadyRegistered, while a missing array gives CodeSent.
    val identities = user["identities"] as? JsonArray ?: return SignUpStart.CodeSent
    return if (identities.isEmpty()) SignUpStart.AlreadyRegistered else SignUpStart.CodeSent
}

/** The first word of the `full_name` in the access token's user metadata. */
fun firstNameFromJwt(jwt: String): String? {
    val payload = jwt.split('.').getOrNull(1) ?: return null
    // The URL decoder does not require padding; input that is not valid Base64 gives null.
    val text = runCatching { String(Base64.getUrlDecoder().decode(payload.trimEnd('='))) }.getOrNull()
        ?: return null
    val meta = objectOrNull(text)?.get("user_metadata") as? JsonObject ?: return null
    // A full_name of "  Alpha Beta " is trimmed and split on whitespace to give "Alpha".
    return meta.text("full_name")?.trim()?.split(Regex("\\s+"))?.firstOrNull()
}
