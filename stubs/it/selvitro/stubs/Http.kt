/**
 * Plumbing shared by the stand-in servers (not part of the app): a small router over the JDK's
 * `HttpServer`, the request as the handlers see it ([Call]), the reply ([Reply]) and the
 * `{"error": "..."}` failures ([Fail]) the app's clients expect.
 */
package it.selvitro.stubs

import com.sun.net.httpserver.Headers
import it.selvitro.gest.data.model.gestJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** A failed request: answered with [status] and `{"error": error}` plus [extra] keys. */
class Fail(val status: Int, val error: String, val extra: Map<String, JsonElement> = emptyMap()) : Exception(error)

class Reply(
    val status: Int,
    val body: ByteArray,
    val type: String = "application/json",
    val location: String? = null,
) {
    constructor(status: Int, json: String) : this(status, json.toByteArray())
}

fun <T> ok(ser: KSerializer<T>, value: T) = Reply(200, gestJson.encodeToString(ser, value))
fun ok(json: JsonObject) = Reply(200, json.toString())
fun okFlag() = Reply(200, """{"ok":true}""")

/** One request: path parameters, query, body and the store it works on. */
class Call(
    val s: Store,
    val method: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val body: String,
    val headers: Headers,
    val base: String,
) {
    fun p(name: String): String = params.getValue(name)
    fun q(name: String): String? = query[name]?.takeIf { it.isNotEmpty() }

    /** The body as a JSON object (`{}` when empty); anything else is a 422. */
    fun json(): JsonObject = if (body.isBlank()) JsonObject(emptyMap()) else
        runCatching { gestJson.parseToJsonElement(body).jsonObject }.getOrElse { throw Fail(422, "Dati non validi.") }

    /** The body decoded as [ser]; a missing required field or a wrong type is a 422. */
    fun <T> body(ser: KSerializer<T>): T =
        runCatching { gestJson.decodeFromString(ser, body.ifBlank { "{}" }) }
            .getOrElse { throw Fail(422, "Dati non validi: ${it.message?.lineSequence()?.first()}") }

    val bearer: String? get() = headers.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
}

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/** Routes `METHOD path/{param}/...`; a literal segment wins over a parameter. */
class Router {
    private class Route(val method: String, val parts: List<String>, val handler: (Call) -> Reply)

    private val routes = mutableListOf<Route>()

    fun on(method: String, pattern: String, handler: (Call) -> Reply) {
        routes += Route(method, pattern.split('/'), handler)
    }

    fun get(pattern: String, handler: (Call) -> Reply) = on("GET", pattern, handler)
    fun post(pattern: String, handler: (Call) -> Reply) = on("POST", pattern, handler)
    fun put(pattern: String, handler: (Call) -> Reply) = on("PUT", pattern, handler)
    fun patch(pattern: String, handler: (Call) -> Reply) = on("PATCH", pattern, handler)
    fun delete(pattern: String, handler: (Call) -> Reply) = on("DELETE", pattern, handler)

    fun find(method: String, path: String): Pair<(Call) -> Reply, Map<String, String>>? {
        val segs = path.trim('/').split('/')
        return routes.filter { it.method == method && it.parts.size == segs.size }
            .mapNotNull { r ->
                val params = mutableMapOf<String, String>()
                val fits = r.parts.indices.all { i ->
                    val part = r.parts[i]
                    if (part.startsWith("{")) { params[part.trim('{', '}')] = segs[i]; true } else part == segs[i]
                }
                if (fits) r.handler to params else null
            }
            .minByOrNull { it.second.size }
    }
}

const val API = "api/host-app"

/** The signed-in user: the bearer must be an access token the sign-in stand-in issued. */
fun Call.user(): User = AuthStub.userOf(s, bearer) ?: throw Fail(401, "Sessione non valida o scaduta.")

/** The signed-in user's organization id; 403 `no_org` without one. */
fun Call.org(): String = user().orgId ?: throw Fail(403, "no_org")

/** [value] with the keys of [patch] set (an explicit null clears); a result that fails to decode is a 422. */
fun <T> merge(ser: KSerializer<T>, value: T, patch: JsonObject, rename: Map<String, String> = emptyMap()): T {
    val map = gestJson.encodeToJsonElement(ser, value).jsonObject.toMutableMap()
    for ((k, v) in patch) {
        val key = rename[k] ?: k
        if (v is JsonNull) map.remove(key) else map[key] = v
    }
    return runCatching { gestJson.decodeFromJsonElement(ser, JsonObject(map)) }
        .getOrElse { throw Fail(422, "Dati non validi: ${it.message?.lineSequence()?.first()}") }
}
