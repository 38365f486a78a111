package it.selvitro.gest.data

import it.selvitro.core.auth.AuthException
import it.selvitro.core.auth.AuthState
import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.core.auth.SessionStore
import it.selvitro.core.auth.SignUpStart
import it.selvitro.gest.data.api.properties
import it.selvitro.stubs.StubServers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Sign-up, sign-in and the 401 rule, through the app's auth store and API client against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class GestApiAuthTest {
    private lateinit var auth: GoTrueAuthStore
    private lateinit var api: GestApi

    @Before
    fun setUp() {
        System.setProperty(GestConfig.SERVER_PROPERTY, StubServers.start())
        StubServers.reset()
        auth = GoTrueAuthStore(SessionStore(RuntimeEnvironment.getApplication()), GestConfig.gotrueBase, GestConfig.ANON_KEY)
        api = GestApi(auth, GestConfig.apiBase)
    }

    @Test
    fun signUpVerifySignInAndReadProperties() = runBlocking {
        val email = "nuovo@selvitro.test"
        assertEquals(SignUpStart.CodeSent, auth.startSignUp(email, "segreta-1", "Nuovo Host"))
        auth.adoptSession(auth.verifySignUpCode(email, StubServers.signupCode(email)!!), email)
        assertEquals("Nuovo", auth.firstName)
        assertEquals(SignUpStart.AlreadyRegistered, auth.startSignUp(email, "segreta-1", "Nuovo Host"))
        assertTrue(runCatching { auth.login(email, "sbagliata") }.exceptionOrNull() is AuthException.InvalidCredentials)
        auth.login(email, "segreta-1")
        // A new account has no organization yet.
        assertTrue(runCatching { api.properties() }.exceptionOrNull() is ApiError.NoOrg)

        auth.login("host@selvitro.test", "gest-host-1")
        assertEquals(listOf("Loft Navigli", "Casa Trastevere", "Villa sul Garda"), api.properties().properties.map { it.title })
    }

    @Test
    fun a401IsRefreshedOnceAndASecond401SignsOut() = runBlocking {
        auth.login("host@selvitro.test", "gest-host-1")
        StubServers.expireTokens("host@selvitro.test")
        assertEquals(3, api.properties().properties.size)
        assertEquals(AuthState.LoggedIn, auth.state.value)

        StubServers.expireTokens("host@selvitro.test")
        StubServers.setAccessTokenSeconds(0) // the refreshed token is refused too
        assertTrue(runCatching { api.properties() }.exceptionOrNull() is ApiError.Unauthenticated)
        assertEquals(AuthState.LoggedOut, auth.state.value)
    }
}
