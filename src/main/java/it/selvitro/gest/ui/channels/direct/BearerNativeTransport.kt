/*
 * Sends requests to a base URL with a bearer token and returns the status code paired with the
 * response text. Each send builds a JSON body from the map unless the method is GET, then runs the
 * blocking call on the IO dispatcher.
 */
package it.selvitro.gest.ui.channels.direct

import it.selvitro.gest.data.GestConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Trasporto verso [baseUrl] autenticato col bearer [accessToken].
 * [client] viene riusato con timeout di chiamata e lettura di 90 secondi.
 */
class BearerNativeTransport(
    private val accessToken: String,
    private val baseUrl: String = GestConfig.apiBase,
    client: OkHttpClient = GestConfig.httpClient(),
) : NativeTransport {

    /**
     * newBuilder keeps the given client's other settings, and only the two timeouts change.
     */
    private val http = client.newBuilder()
        .callTimeout(90, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()

    override suspend fun send(path: String, method: String, json: Map<String, String>): Pair<Int, String> {
        // OkHttp rejects a request body on GET, so GET gets null.
        val body = if (method == "GET") null
                   else bodyOf(json).toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("$baseUrl/$path")
            .header("Authorization", "Bearer $accessToken")
            .header("Content-Type", "application/json")
            .method(method, body)
            .build()
        return withContext(Dispatchers.IO) {
            // use closes the response, and a null body becomes an empty string.
            http.newCall(request).execute().use { it.code to (it.body?.string().orEmpty()) }
        }
    }
}
