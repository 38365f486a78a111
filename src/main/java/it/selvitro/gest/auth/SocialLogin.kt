package it.selvitro.gest.auth

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.core.auth.SocialProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives the PKCE social-login round-trip. Generates the verifier + challenge,
 * hands the authorize URL to a Custom Tab, and completes the exchange when the
 * redirect comes back via [OAuthCallbackBus].
 *
 * State is held in-memory for the brief round-trip; if the callback lands after a
 * process death, the session won't resume.
 */
class SocialLogin(
    private val auth: GoTrueAuthStore,
    // The GoTrue base URL for the authorize endpoint.
    private val gotrueBase: String
) {
    /**
     * Calling begin again overwrites this, so only the latest flow's code matches the verifier.
     */
    private var verifier: String? = null

    private val _inFlight = MutableStateFlow<SocialProvider?>(null)
    /** The provider currently completing a flow, or null. Drives the spinner. */
    val inFlight: StateFlow<SocialProvider?> = _inFlight.asStateFlow()

    /**
     * Start the flow: stash a PKCE verifier and mark the provider in flight.
     * Returns the authorize URL and does NOT launch.
     */
    internal fun begin(provider: SocialProvider): String {
        val v = SocialAuth.pkceVerifier()
        verifier = v
        // Set before the URL is returned, so the spinner shows while the browser is open.
        _inFlight.value = provider
        return SocialAuth.authorizeUrl(gotrueBase, provider, SocialAuth.pkceChallenge(v))
    }

    /** Begin and return the authorize URL without launching a Custom Tab. */
    fun beginInApp(provider: SocialProvider): String = begin(provider)

    /** Start the flow by launching the authorize URL in a Custom Tab. */
    fun start(context: Context, provider: SocialProvider) {
        val url = begin(provider)
        // Clear stashed state if the tab can't open (no browser/CCT), so the provider doesn't
        // stay stuck as in-flight.
        try {
            val tab = CustomTabsIntent.Builder().setShowTitle(true).build()
            tab.launchUrl(context, Uri.parse(url))
        } catch (t: Throwable) {
            // Reset the state, then rethrow so the caller still sees the launch failure.
            cancel()
            throw t
        }
    }

    /**
     * Finish the flow from the deep-link callback URI. Exchanges the PKCE code
     * for a session via GoTrue. No-op when no flow was started. Clears the
     * in-flight state either way.
     */
    suspend fun complete(uri: String) {
        val provider = _inFlight.value
        val v = verifier
        // Returns without calling cancel, because there is no state to clear.
        if (provider == null || v == null) return // no flow in progress

        try {
            // parseCallback either returns a Code or throws, so this cast holds.
            val cb = SocialAuth.parseCallback(uri, provider) as OAuthCallback.Code
            auth.exchangePkce(cb.code, v, provider)
        } finally {
            // Runs even when the callback is rejected or the exchange throws, so the spinner stops
            // and the verifier is never reused.
            cancel()
        }
    }

    /** Abandon an in-progress flow. */
    fun cancel() {
        verifier = null
        _inFlight.value = null
    }
}

/**
 * Returns the preferred [SocialTransport] for [provider].
 *
 * - [SocialProvider.Apple] → [SocialTransport.InAppWebView].
 * - All other providers → [SocialTransport.CustomTab].
 */
fun socialTransport(provider: SocialProvider): SocialTransport =
    when (provider) {
        SocialProvider.Apple -> SocialTransport.InAppWebView
        else -> SocialTransport.CustomTab
    }
