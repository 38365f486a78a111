/*
 * Checks how HttpWizardBackend reads server replies by giving it an OkHttp client whose
 * interceptor answers every request with a set status and body, so each case feeds one canned
 * reply to importListing or onboarding.
 */
package it.selvitro.gest.ui.wizard

import it.selvitro.gest.ui.listings.importer.DevicePayload
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class HttpWizardBackendTest {
    /**
     * The interceptor builds its response without calling proceed, so nothing connects to the
     * local address and only the code and body given here reach the backend.
     */
    private fun backend(code: Int, body: String) = HttpWizardBackend("http://127.0.0.1:1", OkHttpClient.Builder().addInterceptor { chain ->
        Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("x")
            .body(body.toResponseBody("application/json".toMediaType())).build()
    }.build())

    @Test
    fun importKeepsTheDeviceReadUrlOnlyWithoutAPayloadAndOnboardingToleratesABadBody() = runBlocking {
        val reply = """{"ok":true,"listing":{"platform":"booking","url":"https://b/1","partial":true},"needsDeviceRead":{"readUrl":"https://b/read"}}"""
        // needsDeviceReadUrl carries the reply's readUrl only when no DevicePayload was sent with
        // the import.
        assertEquals("https://b/read", backend(200, reply).importListing("https://b/1").getOrThrow().needsDeviceReadUrl)
        assertNull(backend(200, reply).importListing("https://b/1", DevicePayload("https://b/1", "<html/>")).getOrThrow().needsDeviceReadUrl)
        // A 422 brings back the server's own error text, while a 200 whose body is not JSON gives
        // the fixed fallback message.
        assertEquals("CIN mancante", backend(422, """{"ok":false,"error":"CIN mancante"}""").importListing("u").exceptionOrNull()!!.message)
        assertEquals("Annuncio non leggibile: compila a mano", backend(200, "nope").importListing("u").exceptionOrNull()!!.message)

        // onboarding hands back the HTTP status with a null parse when the body is not JSON,
        // rather than failing.
        val (status, parsed) = backend(502, "<html>bad gateway</html>").onboarding("t", onboardingBody(WizardForm()))
        assertEquals(502, status)
        assertNull(parsed)
    }
}
