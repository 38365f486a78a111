/**
 * Entry point of the stand-in servers (not part of the app), for tests and the app launcher:
 * one in-process HTTP server on a free loopback port serving
 * - the Gest API replacement under `api/host-app/...` (the `*Api` handlers),
 * - the sign-in stand-in under `auth/v1/...` ([AuthStub]),
 * - the update manifest `storage/v1/object/public/android-apps/version.json`, the apk it points
 *   at and the uploaded photos under `storage/v1/object/public/...`,
 * - the Routes API stand-in for core.maps ([RoutesStub]).
 * Point the app at it with `System.setProperty("gest.server", StubServers.start())`.
 */
package it.selvitro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object StubServers {
    private val lock = Any()
    private var server: HttpServer? = null
    private lateinit var store: Store
    private val router = Router().also { r ->
        AuthStub.routes(r)
        PortfolioApi.routes(r)
        StaysApi.routes(r)
        MoneyApi.routes(r)
        ChannelsApi.routes(r)
        MessagesApi.routes(r)
        OpsApi.routes(r)
        OnboardingApi.routes(r)
        RoutesStub.routes(r)
        updateRoutes(r)
    }

    /** Base URL of the running server, `http://127.0.0.1:PORT` (no trailing slash). */
    val base: String get() = "http://127.0.0.1:${server!!.address.port}"

    /** Starts the server once (later calls return the same base) with the store at the seed. */
    fun start(): String = synchronized(lock) {
        if (server == null) {
            server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
                createContext("/") { ex -> synchronized(lock) { handle(ex) } }
                start()
            }
            store = Store.load(base)
        }
        base
    }

    /** Stops the server; outside the lock, so a request being handled can finish. */
    fun stop() = synchronized(lock) { server.also { server = null } }?.stop(0)

    /** Puts the store back to the seed: data, users, tokens, codes and settings. */
    fun reset() = synchronized(lock) { store = Store.load(base) }

    /** The last signup code sent to [email] (also printed to stdout). */
    fun signupCode(email: String): String? = synchronized(lock) { store.auth.codes[email.lowercase()] }

    /** The access tokens issued so far to [email] stop working (401); its refresh tokens still do. */
    fun expireTokens(email: String) = synchronized(lock) {
        val id = userId(email)
        store.auth.access.values.filter { it.userId == id }.forEach { it.expSec = 0 }
    }

    /** Lifetime of the access tokens issued from now on (0 = already expired when issued). */
    fun setAccessTokenSeconds(seconds: Long) = synchronized(lock) { store.auth.accessSeconds = seconds }

    /** Rows per page of `GET bookings` from now on (20 at the seed). */
    fun setBookingsPageSize(size: Int) = synchronized(lock) { store.bookingsPageSize = size }

    /** While [on], every request is dropped unanswered, as when the network is down. */
    fun setOffline(on: Boolean) = synchronized(lock) { store.offline = on }

    /** The version the update manifest offers (the app is versionCode 10, "1.0"). */
    fun offerUpdate(versionCode: Int, versionName: String) = synchronized(lock) {
        store.update.versionCode = versionCode
        store.update.versionName = versionName
    }

    /** Reads the store, for tests that check a write landed. */
    fun <T> read(block: (Store) -> T): T = synchronized(lock) { block(store) }

    private fun userId(email: String) = store.users.first { it.email == email.lowercase() }.id

    private fun updateRoutes(r: Router) {
        r.get("storage/v1/object/public/android-apps/version.json") { c ->
            ok(buildJsonObject {
                putJsonObject("host") {
                    put("versionCode", c.s.update.versionCode)
                    put("versionName", c.s.update.versionName)
                    put("apkUrl", "${c.base}/storage/v1/object/public/android-apps/gest-${c.s.update.versionName}.apk")
                }
            })
        }
        // A real update server returns an actual APK archive, but this route returns a short text
        // body for any file name while still labelling it with the APK content type, so the
        // download cannot be installed.
        r.get("storage/v1/object/public/android-apps/{apk}") { c ->
            Reply(200, "stub apk ${c.p("apk")}".toByteArray(), "application/vnd.android.package-archive")
        }
        r.get("storage/v1/object/public/photos/{property}/{name}") { c ->
            Reply(200, c.s.files["${c.p("property")}/${c.p("name")}"] ?: PIXEL, "image/png")
        }
    }

    /** A 1×1 PNG, the picture of seeded photos. */
    private val PIXEL = java.util.Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==",
    )

    private fun handle(ex: HttpExchange) {
        // A real network outage makes the connection itself fail, but here the connection is
        // accepted and then closed with no status line, so clients see a failed or empty read
        // instead.
        if (store.offline) return ex.close()
        val reply = try {
            val path = ex.requestURI.rawPath.split('/').joinToString("/") { URLDecoder.decode(it, "UTF-8") }
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val body = ex.requestBody.readBytes().decodeToString()
            val (handler, params) = router.find(ex.requestMethod, path) ?: throw Fail(404, "Non trovato.")
            handler(Call(store, ex.requestMethod, params, query, body, ex.requestHeaders, base))
        } catch (f: Fail) {
            Reply(f.status, JsonObject(mapOf("error" to JsonPrimitive(f.error)) + f.extra).toString())
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, JsonObject(mapOf("error" to JsonPrimitive(e.toString()))).toString())
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        reply.location?.let { ex.responseHeaders.add("Location", it) }
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
        ex.close()
    }
}
