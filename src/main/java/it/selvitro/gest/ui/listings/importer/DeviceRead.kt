package it.selvitro.gest.ui.listings.importer

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Constants and pure parsers of the device-read extractor contract returned by the server.
 */
object DeviceRead {
    /**
     * `code` that tells this client to read the URL in a WebView instead of server-side.
     */
    const val NEEDS_CODE = "needs_device_read"

    /** Fixed desktop Chrome user agent. */
    const val DESKTOP_USER_AGENT =
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/129.0.0.0 Safari/537.36"

    const val TIMEOUT_MESSAGE = "Non sono riuscito a leggere la pagina, riprova."
    const val EXTRACTOR_FAILED = "Non riesco a preparare la lettura di Booking.com. Riprova tra un minuto."

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Only string primitives count; numbers, booleans and JSON null give null.
     */
    private fun str(o: JsonObject, k: String): String? =
        (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /**
     * Parse the `extractor` envelope returned by the server. Returns null when there is
     * no usable script.
     */
    fun parseExtractor(text: String): DeviceExtractor? {
        // Malformed JSON or a non-object root yields null instead of throwing.
        val obj = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return null
        val ext = obj["extractor"] as? JsonObject ?: return null
        // A blank or non-string script counts as missing.
        val script = str(ext, "script")?.takeIf { it.isNotBlank() } ?: return null
        val defaultMs = 1000L
        // A missing, zero or negative pollMs falls back to 1000; others are clamped, e.g. 50
        // becomes 250. readyTimeoutMs has no upper bound and defaults to 30000.
        return DeviceExtractor(
            version = (ext["version"] as? JsonPrimitive)?.intOrNull ?: 0,
            platform = str(ext, "platform") ?: "booking",
            script = script,
            pollMs = (ext["pollMs"] as? JsonPrimitive)?.longOrNull
                ?.takeIf { it > 0 }?.coerceIn(250L, 10_000L) ?: defaultMs,
            readyTimeoutMs = (ext["readyTimeoutMs"] as? JsonPrimitive)?.longOrNull
                ?.takeIf { it > 0 } ?: 30_000L,
            message = str(ext, "message") ?: "Sto leggendo il tuo annuncio su Booking.com…",
        )
    }

    /**
     * Decode the value evaluateJavascript hands back. It is a *double-encoded* JSON string:
     * one JSON-string literal that itself contains the `ready` JSON object. Returns null
     * when the payload is not ready or lacks a url or html.
     */
    fun decode(raw: String?): DevicePayload? {
        // A textual null counts as no result, the same as a missing one.
        if (raw == null || raw.isBlank() || raw == "null") return null
        // First pass unwraps the outer string literal, e.g. "{\"ready\":true}" becomes
        // {"ready":true}; a non-string result gives null.
        val inner = runCatching { json.parseToJsonElement(raw) as? JsonPrimitive }
            .getOrNull()?.takeIf { it.isString }?.content ?: return null
        val parsed = runCatching { json.parseToJsonElement(inner) as? JsonObject }.getOrNull() ?: return null
        // A missing, non-boolean or false ready all mean not ready yet.
        if ((parsed["ready"] as? JsonPrimitive)?.booleanOrNull != true) return null
        val url = str(parsed, "url")?.takeIf { it.isNotBlank() } ?: return null
        val html = str(parsed, "html")?.takeIf { it.isNotBlank() } ?: return null
        return DevicePayload(url, html)
    }

    /** JSON body ({url, html}) for a read payload. */
    fun payloadJson(p: DevicePayload): JsonObject = buildJsonObject {
        put("url", p.url)
        put("html", p.html)
    }

    /**
     * Interpret an error object as a device-read request. Returns non-null only for
     * the needs-code AND a readUrl; null or other shapes give null.
     */
    fun request(o: JsonObject?): DeviceReadRequest? {
        if (o == null) return null
        if (str(o, "code") != NEEDS_CODE) return null
        // Without a readUrl the code alone is not acted on.
        val readUrl = str(o, "readUrl") ?: return null
        return DeviceReadRequest(platform = str(o, "platform") ?: "booking", readUrl = readUrl)
    }
}
