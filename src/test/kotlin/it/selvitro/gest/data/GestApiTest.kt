package it.selvitro.gest.data

import androidx.test.core.app.ApplicationProvider
import it.selvitro.core.auth.AuthState
import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.core.auth.SessionStore
import it.selvitro.gest.testing.LoopbackApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** GestApi's status mapping and its single refresh-and-retry on 401, against a loopback server. */
@RunWith(RobolectricTestRunner::class)
class GestApiTest {
    private val server = LoopbackApi()

    @After
    fun stop() = server.stop()

    private fun auth(): GoTrueAuthStore =
        GoTrueAuthStore(SessionStore(ApplicationProvider.getApplicationContext()), server.base, "anon").apply {
            adoptSession("tok1", "ref1", 3600, "host@example.it")
        }

    private fun failure(api: GestApi, code: Int, body: String = ""): Throwable {
        server.reply("GET /x", code to body)
        return runCatching { runBlocking { api.request("x", ErrorPayload.serializer()) } }.exceptionOrNull()!!
    }

    @Test
    fun `401 refreshes once and retries with the new token, a second 401 logs out`() = runBlocking {
        val auth = auth()
        val api = GestApi(auth, server.base)
        server.replies["POST /auth/v1/token"] = 200 to """{"access_token":"tok2","refresh_token":"ref2","expires_in":3600}"""
        server.reply("GET /x", 401 to "", 200 to """{"error":"ok"}""")
        assertEquals("ok", api.request("x", ErrorPayload.serializer()).error)
        assertEquals(listOf("GET /x", "POST /auth/v1/token", "GET /x"), server.requests.map { it.substringBefore('?').substringBefore(" {") })
        assertEquals(listOf("Bearer tok1", null, "Bearer tok2"), server.authorizations)

        assertTrue(failure(api, 401) is ApiError.Unauthenticated)
        assertEquals(AuthState.LoggedOut, auth.state.value)
    }

    @Test
    fun `status codes map to ApiError`() {
        val api = GestApi(auth(), server.base)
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
        val api = GestApi(auth(), server.base)
        server.stop()
        assertTrue(runCatching { runBlocking { api.request("x", ErrorPayload.serializer()) } }.exceptionOrNull() is ApiError.Offline)
    }
}
