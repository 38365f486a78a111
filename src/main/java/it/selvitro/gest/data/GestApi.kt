/*
 * Wraps authenticated JSON calls to the Gest backend over OkHttp. Each attempt first gets a bearer
 * token through authCall, builds the URL from baseUrl plus path, runs the blocking call on
 * Dispatchers.IO and maps the status code to a decoded value or an ApiError. request decodes 2xx
 * bodies with gestJson. rawSend instead hands back the status and body text, handling only 401
 * itself. Both paths share the redirect-refusing client built once in the constructor, and both
 * retry a 401 once after auth.refresh().
 */
package it.selvitro.gest.data

import it.selvitro.core.auth.AuthException
import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.gest.data.model.gestJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Gest API client. Sends a JWT obtained via the shared [GoTrueAuthStore]
 * and decodes the JSON responses.
 *
 * Invariants:
 * - [request] sends the JWT as `Authorization: Bearer`;
 * - a 401 triggers exactly one refresh-and-retry — persistent → logout + Unauthenticated;
 * - redirects are refused: any 3xx response is reported as PreviewProtected.
 */
class GestApi(
    private val auth: GoTrueAuthStore,
    private val baseUrl: String,
    client: OkHttpClient = OkHttpClient(),
) {
    /**
     * Redirects are turned off so that a 3xx reaches requestInternal as a status code and can be
     * mapped to PreviewProtected instead of being followed.
     */
    private val http: OkHttpClient =
        client.newBuilder()
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    private val jsonMediaType = "application/json".toMediaType()

    suspend fun <T> request(
        path: String,
        serializer: KSerializer<T>,
        method: String = "GET",
        query: Map<String, String> = emptyMap(),
        body: JsonBody<*>? = null,
        timeoutSeconds: Long? = null,
    ): T = requestInternal(path, serializer, method, query, body, timeoutSeconds, allowRetry = true)

    private suspend fun <T> requestInternal(
        path: String,
        serializer: KSerializer<T>,
        method: String,
        query: Map<String, String>,
        body: JsonBody<*>?,
        timeoutSeconds: Long?,
        allowRetry: Boolean,
    ): T {
        // The token is read again on every attempt, so the recursive retry runs after
        // auth.refresh() has completed. Failures from the auth store leave here as ApiError.
        val token = authCall { auth.refreshIfNeeded() }
        // The path is joined after a single slash with no trimming. toHttpUrl throws
        // IllegalArgumentException if the result is not a valid http or https URL, and that
        // exception is not mapped to ApiError.
        val urlBuilder = "$baseUrl/$path".toHttpUrl().newBuilder()
        // addQueryParameter percent-encodes keys and values, so mapOf("q" to "a b") becomes
        // ?q=a%20b.
        for ((k, v) in query) urlBuilder.addQueryParameter(k, v)
        val url = urlBuilder.build()

        val requestBuilder =
            Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
                .header("Content-Type", "application/json")
                .header("User-Agent", "SelviTroGest/1.0 Android")
        // A GET request never carries a body. Any other method with no body sends "{}".
        val requestBody: RequestBody? =
            if (method == "GET") null
            else (body?.encode() ?: "{}").toRequestBody(jsonMediaType)
        requestBuilder.method(method, requestBody)

        // A per-call timeout builds a derived client from the shared one. When the timeout is
        // null, the shared client's defaults apply.
        val client = if (timeoutSeconds != null) {
            http.newBuilder()
                .callTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build()
        } else {
            http
        }

        // Only IOException becomes Offline. The body is read inside use, so the response is closed
        // before the IO context ends.
        val (code, text) = try {
            withContext(Dispatchers.IO) {
                client.newCall(requestBuilder.build()).execute().use { it.code to (it.body?.string() ?: "") }
            }
        } catch (_: IOException) {
            throw ApiError.Offline()
        }

        if (code in 200..299) {
            // Any exception from decoding, such as a shape that does not match the serializer,
            // becomes Decoding carrying its message.
            return try { gestJson.decodeFromString(serializer, text) }
            catch (e: Exception) { throw ApiError.Decoding(e.message ?: e.toString()) }
        }
        // This check runs before the status switch, so every 3xx, for example 302, ends as
        // PreviewProtected and never reaches the Server branch.
        when (code) {
            !in 300..399 -> Unit
            else -> throw ApiError.PreviewProtected()
        }
        when (code) {
            // allowRetry is true only on the first attempt that comes from request. The recursive
            // call passes false, so a second 401 logs out and throws Unauthenticated, which limits
            // recursion to one level.
            401 -> {
                if (!allowRetry) {
                    auth.logout()
                    throw ApiError.Unauthenticated()
                }
                authCall { auth.refresh() }
                return requestInternal(path, serializer, method, query, body, timeoutSeconds, allowRetry = false)
            }
            403 -> {
                val err = errorText(text)
                // The error field of an ErrorPayload body chooses between NoOrg and Forbidden. A
                // body that does not parse gives Forbidden(null).
                throw if (err == "no_org") ApiError.NoOrg() else ApiError.Forbidden(err)
            }
            404 -> throw ApiError.NotFound()
            422 -> throw ApiError.Validation(errorText(text) ?: "Dati non validi.")
            429 -> throw ApiError.RateLimited()
            else -> throw ApiError.Server(code, errorText(text))
        }
    }

    /** Sends a raw JSON request and returns the status code with the response body text. */
    suspend fun rawSend(
        path: String,
        method: String,
        jsonBody: String?,
        timeoutSeconds: Long = 90,
    ): Pair<Int, String> {
        // Unlike request, rawSend always applies a timeout, 90 seconds unless the caller passes
        // another value.
        val client = http.newBuilder()
            .callTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .build()
        // Same 401 → single refresh-and-retry as `request`.
        val first = sendOnce(path, method, jsonBody, client)
        // Every status other than 401, including 4xx, 5xx and 3xx, goes back to the caller
        // unchanged.
        if (first.first != 401) return first
        authCall { auth.refresh() }
        val second = sendOnce(path, method, jsonBody, client)
        // A second 401 after the refresh is treated as persistent, so the session is logged out.
        if (second.first == 401) {
            auth.logout()
            throw ApiError.Unauthenticated()
        }
        return second
    }

    private suspend fun sendOnce(
        path: String,
        method: String,
        jsonBody: String?,
        client: OkHttpClient,
    ): Pair<Int, String> {
        val token = authCall { auth.refreshIfNeeded() }
        // sendOnce takes no query map, so the URL is only baseUrl and path.
        val requestBody = if (method == "GET") null else (jsonBody ?: "{}").toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url("$baseUrl/$path".toHttpUrl())
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .header("User-Agent", "SelviTroGest/1.0 Android")
            .method(method, requestBody)
            .build()
        return try {
            withContext(Dispatchers.IO) {
                client.newCall(request).execute().use { it.code to (it.body?.string() ?: "") }
            }
        } catch (_: IOException) {
            throw ApiError.Offline()
        }
    }

    /**
     * Maps every failure out of the auth store onto an [ApiError].
     * `CancellationException` is rethrown untouched so coroutine cancellation keeps working.
     */
    private suspend fun <R> authCall(block: suspend () -> R): R = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (_: IOException) {
        throw ApiError.Offline()
    } catch (e: AuthException.ServerUnavailable) {
        // ServerUnavailable keeps the auth server's status code in Server, so the caller sees that
        // status rather than Unauthenticated.
        throw ApiError.Server(e.code, "Servizio di autenticazione non disponibile, riprova.")
    } catch (_: Exception) {
        // Any other exception from the block, such as a refresh the store rejects, becomes
        // Unauthenticated without calling logout here.
        throw ApiError.Unauthenticated()
    }

    /**
     * runCatching turns an empty, non-JSON or mismatched body into null instead of throwing.
     */
    private fun errorText(body: String): String? =
        runCatching { gestJson.decodeFromString(ErrorPayload.serializer(), body).error }.getOrNull()
}
