package it.selvitro.gest.update

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Controllo aggiornamento: confronta il versionCode installato con quello
 * pubblicato nel manifest version.json (versionCode, versionName, apkUrl).
 */
object UpdateCheck {

    /** Endpoint pubblico del manifest versione. */
    const val VERSION_JSON_URL =
        "https://updates.example/storage/v1/object/public/android-apps/version.json"

    @Serializable
    data class AppVersionInfo(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
    )

    @Serializable
    private data class VersionManifest(
        val host: AppVersionInfo? = null,
    )

    /**
     * Lets the manifest carry keys besides host without failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val client = OkHttpClient()

    /** Null se nessun aggiornamento / nessun manifest / errore di rete (fail-soft). */
    suspend fun check(
        currentVersionCode: Int = 10,
        versionJsonUrl: String = VERSION_JSON_URL,
    ): AppVersionInfo? = withContext(Dispatchers.IO) {
        // Any thrown error, including an empty or malformed body, yields null, as does a non-2xx
        // response.
        val info = runCatching {
            client.newCall(Request.Builder().url(versionJsonUrl).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                // A manifest without a host entry decodes to null through the default.
                json.decodeFromString(VersionManifest.serializer(), resp.body?.string().orEmpty()).host
            }
        }.getOrNull() ?: return@withContext null
        // Only a strictly higher versionCode counts; an equal one returns null.
        if (info.versionCode > currentVersionCode) info else null
    }
}
