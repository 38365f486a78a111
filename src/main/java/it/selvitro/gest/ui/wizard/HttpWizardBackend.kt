/*
 * Talks to the host-app onboarding endpoints: it turns a listing URL, optionally with a
 * device-read payload, into an ImportedListing, and submits the onboarding body with a bearer
 * token. Three clients are derived from the injected one, each with its own timeouts.
 * importListing turns every non-cancellation failure into an ImportFailure result. onboarding
 * returns the raw status code and lets I/O exceptions reach the caller. Both run the blocking
 * OkHttp call on Dispatchers.IO.
 */
package it.selvitro.gest.ui.wizard

import it.selvitro.gest.data.GestConfig
import it.selvitro.gest.ui.listings.importer.DevicePayload
import it.selvitro.gest.ui.listings.importer.DeviceRead
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** OkHttp client for the onboarding import and create calls; the onboarding call is bearer-authenticated. */
class HttpWizardBackend(
    private val baseUrl: String = GestConfig.apiBase,
    client: OkHttpClient = GestConfig.httpClient(),
) : WizardBackend {

    /**
     * Extra reply fields are ignored, and a missing nullable field decodes as null instead of
     * failing the whole reply.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val importHttp = client.newBuilder().callTimeout(25, TimeUnit.SECONDS).build()
    // Device-read import: longer timeouts than the plain import.
    private val deviceHttp = client.newBuilder()
        .callTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
    /**
     * Read and call timeouts are both 280 seconds, far longer than either import client.
     */
    private val onboardingHttp = client.newBuilder().callTimeout(280, TimeUnit.SECONDS).readTimeout(280, TimeUnit.SECONDS).build()
    private val media = "application/json".toMediaType()

    override suspend fun importListing(url: String, payload: DevicePayload?): Result<ImportedListing> = withContext(Dispatchers.IO) {
        try {
            val body = buildJsonObject {
                put("url", url)
                // Include the device-read payload when available.
                if (payload != null) put("devicePayload", DeviceRead.payloadJson(payload))
            }.toString()
            val req = Request.Builder()
                .url("$baseUrl/api/host-app/onboarding/import")
                .post(body.toRequestBody(media))
                .build()
            val client = if (payload != null) deviceHttp else importHttp
            // The HTTP status is not checked here, so an error reply is still parsed. A missing
            // body becomes an empty string, which then fails to decode.
            val raw = client.newCall(req).execute().use { it.body?.string().orEmpty() }
            // An empty or malformed body gives a null reply, which leads to the generic "not
            // readable" message below.
            val reply = runCatching { json.decodeFromString(ImportReply.serializer(), raw) }.getOrNull()
            // The server's device-read URL is passed on only when no device payload was sent.
            val readUrl = if (reply?.needsDeviceRead != null && payload == null) reply.needsDeviceRead.readUrl else null
            val listing = reply?.listing
            // Success needs a listing. Otherwise the server's error text is used when present.
            if (reply != null && listing != null) Result.success(listing.copy(needsDeviceReadUrl = readUrl))
            else Result.failure(ImportFailure(reply?.error ?: "Annuncio non leggibile: compila a mano"))
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a
            // connection-failure result.
            throw e
        } catch (e: Exception) {
            // Timeouts, network errors and bad URLs all map to this one fixed message.
            Result.failure(ImportFailure("Connessione assente. Riprova o compila a mano."))
        }
    }

    override suspend fun onboarding(token: String, body: OnboardingBody): Pair<Int, OnboardingReply?> = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("$baseUrl/api/host-app/onboarding")
            .header("Authorization", "Bearer $token")
            .post(json.encodeToString(OnboardingBody.serializer(), body).toRequestBody(media))
            .build()
        // If the body does not decode, the status code is paired with null.
        onboardingHttp.newCall(req).execute().use { resp ->
            resp.code to runCatching { json.decodeFromString(OnboardingReply.serializer(), resp.body?.string().orEmpty()) }.getOrNull()
        }
    }
}
