package it.selvitro.gest.auth

import it.selvitro.core.auth.AuthException
import it.selvitro.core.auth.SocialProvider
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * Social sign-in helpers: PKCE generation and GoTrue authorize-URL composition.
 *
 * Verifier is 32 random bytes base64url-encoded (no padding); challenge is the
 * base64url SHA-256 of the verifier.
 */
object SocialAuth {

    private val random = SecureRandom()

    /** A fresh PKCE verifier (32 random bytes, base64url, no padding). */
    fun pkceVerifier(): String {
        // 32 bytes give 43 base64url characters without padding, the shortest verifier PKCE
        // allows.
        val bytes = ByteArray(32).also { random.nextBytes(it) }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /** The S256 challenge for a verifier: base64url(sha256(verifier)). */
    fun pkceChallenge(verifier: String): String {
        // US_ASCII is lossless here because the verifier uses only the base64url alphabet.
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        // SHA-256 yields 32 bytes, so the challenge is also 43 characters.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
    }

    /**
     * The GoTrue `/auth/v1/authorize` URL for a provider + challenge, with an
     * explicit redirect to the app's callback scheme. The provider is passed as
     * its `raw` value.
     */
    fun authorizeUrl(gotrueBase: String, provider: SocialProvider, challenge: String): String =
        "$gotrueBase/auth/v1/authorize" +
            "?provider=${provider.raw}" +
            "&redirect_to=${URLEncoder.encode("it.selvitro.gest://auth-callback", "UTF-8")}" +
            "&code_challenge=$challenge&code_challenge_method=s256"

    /**
     * Classify the callback URI into an [OAuthCallback]. PKCE delivers `?code=`.
     * Errors in the query, then in the fragment, are rethrown as
     * [AuthException.SocialRejected]; anything without a usable code is rejected too.
     */
    fun parseCallback(uri: String, provider: SocialProvider): OAuthCallback {
        val fragment = uri.substringAfter('#', "")
        // The query is the text between the first '?' and any '#'. It is empty when there is no
        // '?'.
        val query = uri.substringBefore('#').substringAfter('?', "")
        val q = pairs(query)
        (q["error_description"] ?: q["error"])?.let { throw AuthException.SocialRejected(it.replace('+', ' ')) }
        // An empty code falls through to the fragment check.
        q["code"]?.takeIf { it.isNotEmpty() }?.let { return OAuthCallback.Code(it) }
        val f = pairs(fragment)
        (f["error_description"] ?: f["error"])?.let { throw AuthException.SocialRejected(it.replace('+', ' ')) }
        throw AuthException.SocialRejected("${provider.label} non ha restituito una sessione valida.")
    }

    private fun pairs(s: String): Map<String, String> =
        s.split('&').mapNotNull { part ->
            val eq = part.indexOf('=')
            // Parts with no '=' or an empty key are dropped. For duplicate keys, the last one
            // wins.
            if (eq <= 0) null
            else part.substring(0, eq) to percentDecode(part.substring(eq + 1))
        }.toMap()

    /**
     * '+' is kept as a literal plus rather than decoded to a space. A malformed escape such as
     * "%zz" returns the raw value.
     */
    private fun percentDecode(v: String): String =
        runCatching { URLDecoder.decode(v.replace("+", "%2B"), "UTF-8") }.getOrDefault(v)
}
