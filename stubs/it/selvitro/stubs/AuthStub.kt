/**
 * The sign-in stand-in (not part of the app): a GoTrue-style `auth/v1` service for
 * `GoTrueAuthStore` and `SocialLogin`. Password, refresh-token and PKCE grants; `authorize`
 * redirects to `redirect_to` with a code for the first user that signs in with the provider;
 * signup sends an 8-digit code, the length the app asks for (printed to stdout, kept for tests),
 * that `verify` checks; resend and recover. Access tokens are HS256 JWTs carrying `sub`, `email`, `exp` and
 * `user_metadata.full_name`; the API accepts only those issued here and not expired. Refresh
 * tokens are opaque and rotate.
 */
package it.selvitro.stubs

import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class Grant(val userId: String, var expSec: Long)

/** Issued tokens, signup codes and PKCE flows. */
class Sessions {
    val access = mutableMapOf<String, Grant>()
    /** Refresh token → user id. */
    val refresh = mutableMapOf<String, String>()
    /** Email → the last signup code sent. */
    val codes = mutableMapOf<String, String>()
    /** PKCE auth code → (user id, code challenge). */
    val flows = mutableMapOf<String, Pair<String, String>>()
    var accessSeconds = 3600L
}

object AuthStub {
    private val b64 = Base64.getUrlEncoder().withoutPadding()
    private fun nowSec() = System.currentTimeMillis() / 1000

    fun routes(r: Router) {
        r.post("auth/v1/token") { c ->
            when (c.q("grant_type")) {
                "password" -> password(c)
                "refresh_token" -> {
                    val userId = c.json().str("refresh_token")?.let { c.s.auth.refresh.remove(it) }
                        ?: throw invalidGrant("Invalid Refresh Token: Refresh Token Not Found")
                    session(c.s, c.s.user(userId)!!)
                }
                "pkce" -> pkce(c)
                else -> throw Fail(400, "unsupported_grant_type")
            }
        }
        r.post("auth/v1/signup") { c -> signup(c) }
        r.post("auth/v1/verify") { c ->
            val b = c.json()
            val email = b.str("email")?.lowercase()
            val user = c.s.users.firstOrNull { it.email == email }
            if (user == null || b.str("type") !in setOf("signup", "email") || c.s.auth.codes[email] != b.str("token")) {
                throw Fail(403, "otp_expired", mapOf("msg" to JsonPrimitive("Token has expired or is invalid")))
            }
            c.s.auth.codes.remove(email)
            user.confirmed = true
            session(c.s, user)
        }
        r.post("auth/v1/resend") { c ->
            c.s.users.firstOrNull { it.email == c.json().str("email")?.lowercase() && !it.confirmed }
                ?.let { sendCode(c.s, it.email) }
            ok(JsonObject(emptyMap()))
        }
        r.post("auth/v1/recover") { c ->
            val email = c.json().str("email")?.lowercase()
            // This only prints a line. GoTrue's recover sends the user a password-recovery mail
            // whose link leads back to redirect_to.
            if (c.s.users.any { it.email == email }) println("[gotrue-stub] recovery mail to $email, back to ${c.q("redirect_to")}")
            ok(JsonObject(emptyMap()))
        }
        r.get("auth/v1/authorize") { c -> authorize(c) }
    }

    /** The user whose access token [bearer] is, if it was issued here and has not expired. */
    fun userOf(s: Store, bearer: String?): User? {
        val grant = s.auth.access[bearer ?: return null] ?: return null
        return if (grant.expSec > nowSec()) s.user(grant.userId) else null
    }

    private fun invalidGrant(text: String) =
        Fail(400, "invalid_grant", mapOf("error_description" to JsonPrimitive(text)))

    private fun password(c: Call): Reply {
        val b = c.json()
        val user = c.s.users.firstOrNull { it.email == b.str("email")?.lowercase() && it.password == b.str("password") }
            ?: throw invalidGrant("Invalid login credentials")
        if (!user.confirmed) throw invalidGrant("Email not confirmed")
        return session(c.s, user)
    }

    private fun pkce(c: Call): Reply {
        val b = c.json()
        val (userId, challenge) = b.str("auth_code")?.let { c.s.auth.flows.remove(it) }
            ?: throw invalidGrant("invalid flow state, no valid flow state found")
        val digest = MessageDigest.getInstance("SHA-256").digest(b.str("code_verifier").orEmpty().toByteArray())
        if (b64.encodeToString(digest) != challenge) {
            throw invalidGrant("code challenge does not match previously saved code verifier")
        }
        return session(c.s, c.s.user(userId)!!)
    }

    private fun authorize(c: Call): Reply {
        val back = c.q("redirect_to") ?: throw Fail(400, "redirect_to mancante")
        val join = if ('?' in back) "&" else "?"
        val challenge = c.q("code_challenge")
        if (challenge == null || !c.q("code_challenge_method").equals("s256", ignoreCase = true)) {
            throw Fail(400, "PKCE code challenge (S256) required")
        }
        // GoTrue's authorize sends the browser on to the provider's own sign-in page. Here no
        // provider is asked: the first stored user linked to that provider is taken, or the
        // browser returns with access_denied when there is none.
        val user = c.s.users.firstOrNull { c.q("provider") in it.providers }
            ?: return Reply(302, ByteArray(0), location = "${back}${join}error=access_denied&error_description=Nessun+account+collegato")
        val code = UUID.randomUUID().toString()
        c.s.auth.flows[code] = user.id to challenge
        return Reply(302, ByteArray(0), location = "${back}${join}code=$code")
    }

    private fun signup(c: Call): Reply {
        val b = c.json()
        val email = b.str("email")?.trim()?.lowercase()
        val password = b.str("password").orEmpty()
        if (email == null || !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) {
            throw Fail(400, "validation_failed", mapOf("msg" to JsonPrimitive("Unable to validate email address: invalid format")))
        }
        if (password.length < 6) {
            throw Fail(422, "weak_password", mapOf("msg" to JsonPrimitive("Password should be at least 6 characters.")))
        }
        val existing = c.s.users.firstOrNull { it.email == email }
        // A confirmed account answers like a new one but with no identities.
        if (existing != null && existing.confirmed) return ok(userJson(existing, identities = false))
        val user = existing ?: User(
            c.s.newId("u"), email, password, (b["data"] as? JsonObject)?.str("full_name").orEmpty(), confirmed = false,
        ).also { c.s.users += it }
        user.password = password
        sendCode(c.s, email)
        return ok(userJson(user, identities = true))
    }

    private fun sendCode(s: Store, email: String) {
        val code = (10000000..99999999).random().toString()
        s.auth.codes[email] = code
        println("[gotrue-stub] signup code for $email: $code")
    }

    private fun userJson(u: User, identities: Boolean = true) = buildJsonObject {
        put("id", u.id)
        put("aud", "authenticated")
        put("email", u.email)
        putJsonObject("user_metadata") { put("full_name", u.fullName) }
        put("identities", buildJsonArray {
            if (identities) add(buildJsonObject { put("provider", "email"); put("user_id", u.id) })
        })
    }

    private fun session(s: Store, u: User): Reply {
        val exp = nowSec() + s.auth.accessSeconds
        val header = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = buildJsonObject {
            put("sub", u.id)
            put("email", u.email)
            put("exp", exp)
            put("iat", nowSec())
            put("role", "authenticated")
            put("session_id", UUID.randomUUID().toString())
            putJsonObject("user_metadata") { put("full_name", u.fullName) }
        }
        val unsigned = header + "." + b64.encodeToString(payload.toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("gest-stub-secret".toByteArray(), "HmacSHA256")) }
        val jwt = unsigned + "." + b64.encodeToString(mac.doFinal(unsigned.toByteArray()))
        val refresh = UUID.randomUUID().toString()
        s.auth.access[jwt] = Grant(u.id, exp)
        s.auth.refresh[refresh] = u.id
        return ok(buildJsonObject {
            put("access_token", jwt)
            put("token_type", "bearer")
            put("expires_in", s.auth.accessSeconds)
            put("expires_at", exp)
            put("refresh_token", refresh)
            put("user", userJson(u))
        })
    }
}
