/*
 * Persists one GoTrueSession as four keys in a private SharedPreferences file, reads it back field
 * by field, and wipes the whole file on clear.
 */
package it.selvitro.core.auth

import android.content.Context

/** Keeps the [GoTrueSession] in the app's private preferences, so it survives a restart. */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("gotrue_session", Context.MODE_PRIVATE)

    fun read(): GoTrueSession? {
        // A session needs both tokens; if either is absent, read returns null even when the other
        // fields are stored.
        val access = prefs.getString(ACCESS, null) ?: return null
        val refresh = prefs.getString(REFRESH, null) ?: return null
        // An absent expiry reads as 0 ms, the start of the epoch.
        return GoTrueSession(access, refresh, prefs.getLong(EXPIRES, 0L), prefs.getString(EMAIL, null))
    }

    fun write(session: GoTrueSession) {
        // apply() updates the in-memory values at once and writes to disk in the background; a
        // null email removes its key.
        prefs.edit()
            .putString(ACCESS, session.accessToken)
            .putString(REFRESH, session.refreshToken)
            .putLong(EXPIRES, session.expiresAtMs)
            .putString(EMAIL, session.email)
            .apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val ACCESS = "access_token"
        const val REFRESH = "refresh_token"
        const val EXPIRES = "expires_at_ms"
        const val EMAIL = "email"
    }
}
