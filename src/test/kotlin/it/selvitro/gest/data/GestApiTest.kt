package it.selvitro.gest.data

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import it.selvitro.core.auth.AuthState
import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.core.auth.SessionStore
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** GestApi's status mapping and its single refresh-and-retry on 401, against a loopback server. */
@RunWith(RobolectricTestRunner::class)
class GestApiTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base get() = "http://127.0.0.1:${server.address.port}"
    private val replies = ArrayDeque<Pair<Int, String>>()
    private val seen = mutableListOf<String>()

    @Before
    fun start() {
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            seen += "$path ${ex.requestHeaders.getFirst("Authorization")}"
            val (code, body) = if (path == "/auth/v1/token") {
                200 to """{"access_token":"tok2","refresh_token":"ref2","expires_in":3600}"""
            } else {
                replies.removeFirst()
            }
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
            ex.close()
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun auth(): GoTrueAuthStore =
        GoTrueAuthStore(SessionStore(ApplicationProvider.getApplicationContext()), base, "anon").apply {
            adoptSession("tok1", "ref1", 3600, "host@example.it")
        }

    private fun failure(api: GestApi, code: Int, body: String = ""): Throwable {
        replies += code to body
        return runCatching { runBlocking { api.request("x", ErrorPayload.serializer()) } }.exceptionOrNull()!!
    }

    @Test
    fun `401 refreshes once and retries with the new token, a second 401 logs out`() = runBlocking {
        val auth = auth()
        val api = GestApi(auth, base)
        replies += 401 to ""
        replies += 200 to """{"error":"ok"}"""
        assertEquals("ok", api.request("x", ErrorPayload.serializer()).error)
        assertEquals(listOf("/x Bearer tok1", "/auth/v1/token null", "/x Bearer tok2"), seen)

        replies += 401 to ""
        assertTrue(failure(api, 401) is ApiError.Unauthenticated)
        assertEquals(AuthState.LoggedOut, auth.state.value)
    }

    @Test
    fun `status codes map to ApiError`() {
        val api = GestApi(auth(), base)
        assertTrue(failure(api, 403, """{"error":"no_org"}""") is ApiError.NoOrg)
        assertEquals("vietato", (failure(api, 403, """{"error":"vietato"}""") as ApiError.Forbidden).message)
        assertTrue(failure(api, 404) is ApiError.NotFound)
        assertEquals("Data non valida", (failure(api, 422, """{"error":"Data non valida"}""") as ApiError.Validation).message)
        assertTrue(failure(api, 302) is ApiError.PreviewProtected)
        assertEquals(500, (failure(api, 500) as ApiError.Server).code)
        assertTrue(failure(api, 200, "not json") is ApiError.Decoding)
    }

    @Test
    fun `an unreachable server is Offline`() {
        val api = GestApi(auth(), base)
        server.stop(0)
        assertTrue(runCatching { runBlocking { api.request("x", ErrorPayload.serializer()) } }.exceptionOrNull() is ApiError.Offline)
    }
}
