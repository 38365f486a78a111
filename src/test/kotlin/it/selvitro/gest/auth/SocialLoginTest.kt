package it.selvitro.gest.auth

import androidx.test.core.app.ApplicationProvider
import it.selvitro.core.auth.AuthException
import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.core.auth.SessionStore
import it.selvitro.core.auth.SocialProvider
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SocialLoginTest {
    private val sent = mutableListOf<Request>()
    private val client = OkHttpClient.Builder().addInterceptor { chain ->
        sent += chain.request()
        Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
            .body("""{"access_token":"a1","refresh_token":"r1","expires_in":3600}""".toResponseBody("application/json".toMediaType()))
            .build()
    }.build()
    private val auth = GoTrueAuthStore(SessionStore(ApplicationProvider.getApplicationContext()), "http://127.0.0.1:1", "anon", client)
    private val social = SocialLogin(auth, "http://127.0.0.1:1")

    @Test
    fun aRejectedCallbackSendsNothingAndEndsTheAttempt() = runBlocking {
        social.beginInApp(SocialProvider.Apple)
        try {
            social.complete("it.selvitro.gest://auth-callback?error=server_error&error_description=No")
            fail()
        } catch (e: AuthException.SocialRejected) {
            assertEquals("No", e.message)
        }
        assertTrue(sent.isEmpty())
        assertNull(social.inFlight.value)

        // An error in the fragment, or a code left empty, is refused too.
        val rejected = listOf("x://cb#error=Annullato dall'utente", "x://cb?code=")
            .map { uri -> runCatching { SocialAuth.parseCallback(uri, SocialProvider.Apple) }.exceptionOrNull() as AuthException.SocialRejected }
        assertEquals(listOf("Annullato dall'utente", "Apple non ha restituito una sessione valida."), rejected.map { it.message })
    }
}
