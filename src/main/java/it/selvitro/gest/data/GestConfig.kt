/*
 * Computes the base addresses afresh on every read instead of caching them, and holds the single
 * OkHttp client the app shares.
 */
package it.selvitro.gest.data

import it.selvitro.gest.BuildConfig
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Where the app's servers are. A non-empty `*_OVERRIDE` of [BuildConfig] wins; otherwise the
 * system property [SERVER_PROPERTY] (one base URL serving the API, the sign-in service and the
 * update manifest, as the tests and the launcher set it) or the production hosts.
 */
object GestConfig {
    const val SERVER_PROPERTY = "gest.server"

    /** The public key GoTrue wants in the `apikey` header. */
    const val ANON_KEY = "gest-android-anon"

    /**
     * Re-read on each access; trailing slashes are trimmed so that appended paths get a single
     * slash.
     */
    private val server: String? get() = System.getProperty(SERVER_PROPERTY)?.trimEnd('/')

    /**
     * ifEmpty uses the fallback only when the override string is empty; any other override is used
     * as given.
     */
    val apiBase: String
        get() = BuildConfig.API_BASE_OVERRIDE.ifEmpty { server ?: "https://api.gest.example" }

    val gotrueBase: String
        get() = BuildConfig.GOTRUE_BASE_OVERRIDE.ifEmpty { server ?: "https://auth.gest.example" }

    val updateJsonUrl: String
        get() = BuildConfig.UPDATE_JSON_OVERRIDE.ifEmpty {
            // Here the system property is a base URL, so the manifest path is appended to it.
            server?.let { "$it/storage/v1/object/public/android-apps/version.json" }
                ?: "https://updates.example/storage/v1/object/public/android-apps/version.json"
        }

    /**
     * Created on first use and then reused, with a 15 s connect timeout and a 30 s read timeout.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /** One client for the whole app, so its connections and threads are shared. */
    fun httpClient(): OkHttpClient = client
}
