/*
 * Checks that GestApi.request turns each non-success answer of a loopback server into the matching
 * ApiError, using one client for every case.
 */
package it.selvitro.gest.data

import it.selvitro.gest.testing.LoopbackApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** GestApi's mapping of the answers no stand-in gives (another 403, a redirect, 500, a body that is not JSON), against a loopback server. */
@RunWith(RobolectricTestRunner::class)
class GestApiTest {
    private val server = LoopbackApi()

    @After
    fun stop() = server.stop()

    /**
     * Each call replaces the queue for GET /x, so every assertion sees only its own status and
     * body. The !! makes a request that unexpectedly succeeds fail the test.
     */
    private fun failure(api: GestApi, code: Int, body: String = ""): Throwable {
        server.reply("GET /x", code to body)
        return runCatching { runBlocking { api.request("x", ErrorPayload.serializer()) } }.exceptionOrNull()!!
    }

    @Test
    fun `status codes map to ApiError`() {
        // The client's auth store already holds an adopted session, so requests go out without a
        // sign-in call.
        val api = server.api()
        assertEquals("vietato", (failure(api, 403, """{"error":"vietato"}""") as ApiError.Forbidden).message)
        assertTrue(failure(api, 302) is ApiError.PreviewProtected)
        assertEquals(500, (failure(api, 500) as ApiError.Server).code)
        assertTrue(failure(api, 200, "not json") is ApiError.Decoding)
    }
}
