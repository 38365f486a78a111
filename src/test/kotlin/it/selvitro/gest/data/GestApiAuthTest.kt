package it.selvitro.gest.data

import androidx.test.core.app.ApplicationProvider
import it.selvitro.core.auth.AuthException
import it.selvitro.core.auth.AuthState
import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.core.auth.SessionStore
import it.selvitro.core.auth.SignUpStart
import it.selvitro.gest.data.api.properties
import it.selvitro.gest.testing.standInAuth
import it.selvitro.stubs.StubServers
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The branches the sign-in and sign-up job tests don't take: an address already registered, a second 401 after the refresh, a sign-out during a refresh. */
@RunWith(RobolectricTestRunner::class)
class GestApiAuthTest {
    private lateinit var auth: GoTrueAuthStore
    private lateinit var api: GestApi

    @Before
    fun setUp() {
        auth = standInAuth()
        api = GestApi(auth, GestConfig.apiBase)
    }

    @Test
    fun aSignUpWithARegisteredAddressIsToldApart() = runBlocking {
        assertEquals(SignUpStart.AlreadyRegistered, auth.startSignUp("host@selvitro.test", "segreta-1", "Giulia Rossi"))
    }

    @Test
    fun aSecond401AfterTheRefreshSignsOut() = runBlocking {
        auth.login("host@selvitro.test", "gest-host-1")
        StubServers.expireTokens("host@selvitro.test")
        StubServers.setAccessTokenSeconds(0) // the refreshed token is refused too
        // The call must fail with Unauthenticated rather than return, and the shared store must
        // then be LoggedOut.
        assertTrue(runCatching { api.properties() }.exceptionOrNull() is ApiError.Unauthenticated)
        assertEquals(AuthState.LoggedOut, auth.state.value)
    }

    @Test
    fun aSignOutWhileTheRefreshIsUnderWayStays() = runBlocking {
        // The user signs out while the refresh's answer is on its way.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request()).also { if ("refresh_token" in chain.request().url.toString()) auth.logout() }
        }.build()
        // This replaces the store from setUp with one that uses this client. The interceptor reads
        // the auth property when it runs, so it signs out this new store. The api field still
        // holds the old store and is not used in this test.
        auth = GoTrueAuthStore(SessionStore(ApplicationProvider.getApplicationContext()), GestConfig.gotrueBase, GestConfig.ANON_KEY, client)
        auth.login("host@selvitro.test", "gest-host-1")
        // The logout lands after the refresh's response has arrived but before the store handles
        // it. The refresh must end in NotAuthenticated, and the next check makes sure the late
        // answer leaves the store signed out.
        assertTrue(runCatching { auth.refresh() }.exceptionOrNull() is AuthException.NotAuthenticated)
        assertEquals(AuthState.LoggedOut, auth.state.value)
    }
}
