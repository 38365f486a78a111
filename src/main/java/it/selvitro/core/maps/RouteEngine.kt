package it.selvitro.core.maps

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Build
import com.google.android.gms.maps.model.LatLng
import it.selvitro.core.model.BkJson
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Geocoding, Google Maps intent strings and route computation via the Google Maps
 * **Routes API** (v2).
 *
 * Usage:
 * ```
 * // In a composable: geocodes both ends, asks the Routes API and draws the map.
 * ServiceRouteMap(ServiceCard("s1", "Via Toledo 10, Napoli", "Piazza Tasso, Sorrento", "Hotel", "Porto"))
 * // Or the route alone (null without a key or on failure):
 * val route = computeRoute(LatLng(40.84, 14.25), LatLng(40.63, 14.37), mapsApiKey(context))
 * ```
 * The system property `core.routes.base` points the calls at another Routes host (the tests'
 * stand-in).
 */

/** Operations centre; geocoding results far away from it are rejected. */
val operationsCenter: LatLng = LatLng(40.7500, 14.4000)

/** True if a resolved coordinate lies within [PlausibleRadiusMeters] of [operationsCenter]. */
private const val PlausibleRadiusMeters: Double = 150_000.0 // 150 km
private fun isPlausible(coordinate: LatLng): Boolean {
    val out = FloatArray(1)
    Location.distanceBetween(
        operationsCenter.latitude, operationsCenter.longitude,
        coordinate.latitude, coordinate.longitude,
        out,
    )
    // Location.distanceBetween writes the distance in metres into out[0], so this comparison is in
    // metres.
    return out[0] <= PlausibleRadiusMeters
}

/**
 * Resolve a usable coordinate for a POI, preferring its street address over the label.
 * Each candidate is geocoded as written and then without a leading POI fragment; a
 * result outside the plausible radius counts as a miss.
 */
suspend fun resolveCoordinate(context: Context, address: String?, label: String?): LatLng? {
    val street = address?.trim()?.takeIf { it.isNotEmpty() }
    val place = label?.trim()?.takeIf { it.isNotEmpty() }
    // Order: address first, then the label. When both are the same string, dedupe so
    // it isn't geocoded twice.
    val candidates = listOfNotNull(street, place).distinct().takeIf { it.isNotEmpty() }
        ?: return null
    // Without a geocoder backend no lookup can succeed, so this returns before any Geocoder is
    // built.
    if (!Geocoder.isPresent()) return null
    val geocoder = Geocoder(context, Locale.ITALY)
    for (candidate in candidates) {
        // Try the candidate as written, then with the leading POI fragment dropped.
        for (variant in listOfNotNull(candidate, addressWithoutLeadingPoi(candidate))) {
            // Disambiguate with "Italia" unless the query already names the country.
            val query = if (variant.contains("ital", ignoreCase = true)) variant else "$variant, Italia"
            val found = geocodeFirst(geocoder, query) ?: continue
            // An implausible hit does not stop the search; the next variant or candidate is tried.
            if (isPlausible(found)) return found
        }
    }
    return null
}

/**
 * The string to search natively in Maps: the trimmed street `address` if not empty,
 * otherwise the trimmed `label`, otherwise null.
 */
fun mapsSearchQuery(address: String?, label: String?): String? =
    listOf(address, label)
        .firstNotNullOfOrNull { it?.trim()?.takeIf(String::isNotEmpty) }

/**
 * Percent-encode a Maps query for the `google.navigation:q=` / `geo:?q=` intents.
 *
 * `URLEncoder.encode` turns a space into `+`, which would be read as a literal `+` in
 * the destination; replacing it with `%20` keeps spaces as spaces.
 */
fun encodeMapsQuery(raw: String): String =
    URLEncoder.encode(raw, "UTF-8").replace("+", "%20")

/** Turn-by-turn navigation string for `google.navigation:q=`, native Google Maps. */
fun textNavigationUriString(query: String): String =
    "google.navigation:q=${encodeMapsQuery(query)}"

/** Plain search/pin-drop string for `geo:0,0?q=` (no turn-by-turn). */
fun textSearchUriString(query: String): String =
    "geo:0,0?q=${encodeMapsQuery(query)}"

/**
 * Drop the leading place-name / POI segment from a comma-separated address and return
 * the remaining segments, but only when one of them looks like a street. Returns `null`
 * when there are fewer than two segments, when the address already starts with a
 * street, or when no later segment looks like a street.
 */
fun addressWithoutLeadingPoi(candidate: String): String? {
    val parts = candidate.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    if (parts.size < 2) return null
    if (isStreetLike(parts.first())) return null // the address already starts with the street
    val rest = parts.drop(1)
    // Example: "Bar Roma, Via Toledo 10, Napoli" becomes "Via Toledo 10, Napoli".
    return if (rest.any { isStreetLike(it) }) rest.joinToString(", ") else null
}

/** Italian street/locality prefixes that mark the start of the official address proper,
 *  as opposed to a business/POI name. */
private val StreetPrefixes = listOf(
    "via", "viale", "v.le", "corso", "c.so", "piazza", "p.za", "piazzale", "vico", "largo",
    "strada", "lungomare", "salita", "traversa", "ss", "sp",
)

private fun isStreetLike(segment: String): Boolean {
    val first = segment.trim().lowercase(Locale.ITALY).substringBefore(' ')
    // A trailing dot is tolerated, so "Via." and "v.le" both count. Only the first word is
    // compared, so "Viale" matches but "Vialetto" does not.
    return StreetPrefixes.any { first == it || first == "$it." }
}

/**
 * Geocode [query] to a single coordinate via the platform [Geocoder]; null when nothing
 * is found, the lookup fails, or the result has no coordinates.
 */
private suspend fun geocodeFirst(geocoder: Geocoder, query: String): LatLng? = if (Build.VERSION.SDK_INT >= 33) {
    suspendCancellableCoroutine { cont ->
        geocoder.getFromLocationName(query, 1, object : Geocoder.GeocodeListener {
            override fun onGeocode(addresses: MutableList<Address>) {
                // On API 33+ the lookup runs asynchronously, and each callback resumes the
                // continuation exactly once. An empty list resumes with null.
                cont.resume(addresses.firstOrNull())
            }

            override fun onError(errorMessage: String?) {
                cont.resume(null)
            }
        })
    }
} else {
    @Suppress("DEPRECATION")
    withContext(Dispatchers.IO) {
        // This pre-33 call blocks, so it runs on IO, and runCatching turns lookup failures into a
        // miss rather than an exception.
        runCatching { geocoder.getFromLocationName(query, 1)?.firstOrNull() }.getOrNull()
    }
}?.let {
    if (it.hasLatitude() && it.hasLongitude()) LatLng(it.latitude, it.longitude) else null
}

private val RoutesEndpoint: String
    get() = (System.getProperty("core.routes.base") ?: "https://routes.googleapis.com").trimEnd('/') +
        "/directions/v2:computeRoutes"
private const val RouteFieldMask = "routes.polyline.encodedPolyline,routes.duration,routes.distanceMeters," +
    "routes.legs.steps.navigationInstruction,routes.legs.steps.endLocation"

/**
 * One shared client lets successive route calls reuse its connection pool.
 */
private val routesClient: OkHttpClient by lazy { OkHttpClient() }

/**
 * Compute a route between two points via the Routes API with [apiKey]. Returns null if
 * the key is blank, the response is unsuccessful, or the call fails.
 */
suspend fun computeRoute(
    origin: LatLng,
    destination: LatLng,
    apiKey: String,
    // Identify this build for keys restricted to Android apps (package + SHA-1).
    androidPackage: String? = null,
    androidCertSha1: String? = null,
): ComputedRoute? {
    if (apiKey.isBlank()) return null
    return withContext(Dispatchers.IO) {
        runCatching {
            val body = BkJson.encodeToString(
                RouteRequest.serializer(),
                RouteRequest(origin = waypoint(origin), destination = waypoint(destination)),
            )
            val request = Request.Builder()
                .url(RoutesEndpoint)
                .header("X-Goog-Api-Key", apiKey)
                .header("X-Goog-FieldMask", RouteFieldMask)
                .apply {
                    if (!androidPackage.isNullOrBlank()) header("X-Android-Package", androidPackage)
                    if (!androidCertSha1.isNullOrBlank()) header("X-Android-Cert", androidCertSha1)
                }
                .post(body.toRequestBody(JsonMediaType))
                .build()
            routesClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@runCatching null
                // An empty or missing body fails to decode and throws, so the caller gets null.
                parseRoute(response.body?.string().orEmpty())
            }
        }.getOrNull()
    }
}

fun waypoint(point: LatLng): RouteWaypoint =
    RouteWaypoint(location = RouteLocation(RouteLatLng(point.latitude, point.longitude)))

private val JsonMediaType = "application/json".toMediaType()

private fun parseRoute(json: String): ComputedRoute? {
    val response = BkJson.decodeFromString(RoutesResponse.serializer(), json)
    val route = response.routes.firstOrNull() ?: return null
    val encoded = route.polyline?.encodedPolyline ?: return null
    // Routes API duration comes as "123s"; tolerate the bare/decimal form too.
    val seconds = route.duration?.removeSuffix("s")?.toDoubleOrNull()?.toInt() ?: 0
    val steps = route.legs.flatMap { leg -> leg.steps }
    // First non-empty guidance string across all steps.
    val firstInstruction = steps.asSequence()
        .mapNotNull { it.navigationInstruction?.instructions }
        .firstOrNull { it.isNotEmpty() }
    // Per-step end location; steps without one are skipped.
    val stepEnds = steps.mapNotNull { step ->
        val end = step.endLocation?.latLng ?: return@mapNotNull null
        // The step text may be null even when an end location is present.
        RouteInstruction(
            text = step.navigationInstruction?.instructions,
            endLocation = LatLng(end.latitude, end.longitude),
        )
    }
    return ComputedRoute(
        polyline = decodePolyline(encoded),
        travelSeconds = seconds,
        distanceMeters = route.distanceMeters,
        firstInstruction = firstInstruction,
        stepInstructions = stepEnds,
    )
}

/** Standard Google encoded-polyline decoder (precision 1e-5). */
fun decodePolyline(encoded: String): List<LatLng> {
    val result = mutableListOf<LatLng>()
    var index = 0
    var lat = 0
    var lng = 0
    while (index < encoded.length) {
        var shift = 0
        var value = 0
        var byte: Int
        do {
            // Each character carries 5 payload bits after subtracting 63; bit 0x20 means more
            // characters follow for the same value, so '?' (63) ends a value of 0. A truncated
            // string runs past the end and throws, which computeRoute's runCatching turns into
            // null.
            byte = encoded[index++].code - 63
            value = value or ((byte and 0x1F) shl shift)
            shift += 5
        } while (byte >= 0x20)
        // The lowest bit is the sign: 'A' gives value 2, a delta of +1, and '@' gives value 1, so
        // (0).inv() is -1. Each delta is added to the previous point's value.
        lat += if (value and 1 != 0) (value shr 1).inv() else value shr 1

        shift = 0
        value = 0
        do {
            byte = encoded[index++].code - 63
            value = value or ((byte and 0x1F) shl shift)
            shift += 5
        } while (byte >= 0x20)
        // Longitude uses the same zigzag sign rule, and its deltas accumulate independently of
        // latitude.
        lng += if (value and 1 != 0) (value shr 1).inv() else value shr 1

        // Coordinates are integers scaled by 1e5, so an accumulated lat of 3850000 becomes 38.5
        // degrees.
        result.add(LatLng(lat / 1e5, lng / 1e5))
    }
    return result
}

/** The Maps key read from the manifest meta-data. */
fun mapsApiKey(context: android.content.Context): String =
    runCatching {
        val info = context.packageManager.getApplicationInfo(
            context.packageName,
            android.content.pm.PackageManager.GET_META_DATA,
        )
        // A missing key yields an empty string, which computeRoute treats as blank and skips the
        // request.
        info.metaData?.getString("com.google.android.geo.API_KEY").orEmpty()
    }.getOrDefault("")

/**
 * SHA-1 of the first signing certificate, uppercase hex **without separators**, or null
 * when it can't be read. Suitable for the `X-Android-Cert` header.
 */
fun appSigningCertSha1(context: android.content.Context): String? = runCatching {
    val pm = context.packageManager
    // From API 28 the signing-info API is used; older releases fall back to the deprecated
    // signatures field.
    val signatures = if (Build.VERSION.SDK_INT >= 28) {
        pm.getPackageInfo(context.packageName, android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES)
            .signingInfo?.apkContentsSigners
    } else {
        @Suppress("DEPRECATION")
        pm.getPackageInfo(context.packageName, android.content.pm.PackageManager.GET_SIGNATURES).signatures
    }
    val cert = signatures?.firstOrNull() ?: return@runCatching null
    // SHA-1 yields 20 bytes, so the result is 40 uppercase hex characters.
    val digest = MessageDigest.getInstance("SHA-1").digest(cert.toByteArray())
    digest.joinToString("") { "%02X".format(it) }
}.getOrNull()
