/*
 * Service locator for the app: init wires the auth store, the API client and social login to one
 * shared HTTP client and to the application context.
 */
package it.selvitro.gest

import android.content.Context
import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.core.auth.SessionStore
import it.selvitro.gest.auth.SocialLogin
import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.GestConfig

/** The app's shared objects, built once per application from [GestConfig]. */
object GestAppGraph {
    private var owner: Context? = null

    /**
     * Reading any of these before init throws UninitializedPropertyAccessException.
     */
    lateinit var auth: GoTrueAuthStore
        private set
    lateinit var api: GestApi
        private set
    lateinit var social: SocialLogin
        private set

    fun init(context: Context) {
        val app = context.applicationContext
        // Comparing against the application context makes repeat calls from any Activity a no-op.
        if (owner === app) return
        owner = app
        val client = GestConfig.httpClient()
        auth = GoTrueAuthStore(SessionStore(app), GestConfig.gotrueBase, GestConfig.ANON_KEY, client)
        api = GestApi(auth, GestConfig.apiBase, client)
        social = SocialLogin(auth, GestConfig.gotrueBase)
    }
}
