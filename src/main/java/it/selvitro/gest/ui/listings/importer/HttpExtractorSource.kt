/*
 * Downloads the extractor for a platform over HTTP on the IO dispatcher and hands the response
 * text to DeviceRead.parseExtractor. The outcome is wrapped in a Result. A null parse and any
 * non-cancellation exception both become a failure carrying the same user-facing message.
 */
package it.selvitro.gest.ui.listings.importer

import it.selvitro.gest.data.GestConfig
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

// Fetches the listing-import extractor for a platform from the API.
public class HttpExtractorSource(
    private val baseUrl: String = GestConfig.apiBase,
    client: OkHttpClient = GestConfig.httpClient(),
) : ExtractorSource {

    /**
     * Derived from the injected client so its settings carry over, with a 20-second limit on the
     * whole call added.
     */
    private val http = client.newBuilder()
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    override suspend fun fetch(platform: String): Result<DeviceExtractor> = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("$baseUrl/api/host-app/listing-import/extractor?platform=$platform")
                .header("User-Agent", "SelviTroGest/1.0 Android")
                .get().build()

            // use closes the response; a non-success status is passed on as an empty body rather
            // than thrown.
            val body = http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) "" else resp.body?.string().orEmpty()
            }

            val ex = DeviceRead.parseExtractor(body)
                ?: return@withContext Result.failure(Exception(EXTRACTOR_FAIL))
            Result.success(ex)
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            Result.failure(Exception(EXTRACTOR_FAIL))
        }
    }

    private companion object {
        const val EXTRACTOR_FAIL = "Non riesco a preparare la lettura di Booking.com. Riprova tra un minuto."
    }
}
