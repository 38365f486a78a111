/**
 * Routes API stand-in (not part of the app), for core.maps' `computeRoute`:
 * `POST directions/v2:computeRoutes` answers the route between the origin and destination it is
 * given as a straight line: their encoded polyline, the great-circle distance, the time at 50 km/h
 * and one step ending at the destination. A call without `X-Goog-Api-Key` is refused (403).
 * Served by [StubServers]; `System.setProperty("core.routes.base", StubServers.start())` points
 * core.maps at it.
 */
package it.selvitro.stubs

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.buildJsonObject

object RoutesStub {
    fun routes(r: Router) {
        // Unlike the Google Routes API, which rejects a computeRoutes call without an
        // X-Goog-FieldMask header, this stub never reads that header and always returns the same
        // full route fields.
        r.post("directions/v2:computeRoutes") { c ->
            if (c.headers.getFirst("X-Goog-Api-Key").isNullOrBlank()) throw Fail(403, "API key missing.")
            val body = c.json()
            // Only origin and destination are read: travelMode, routingPreference and
            // intermediates in the body are ignored here, while the real service routes by them.
            val (a, b) = listOf("origin", "destination").map { point(body, it) }
            val meters = greatCircleMeters(a, b)
            ok(buildJsonObject {
                putJsonArray("routes") {
                    addJsonObject {
                        putJsonObject("polyline") { put("encodedPolyline", encode(listOf(a, b))) }
                        put("duration", "${(meters / (50_000.0 / 3600)).roundToLong()}s")
                        put("distanceMeters", meters.roundToInt())
                        putJsonArray("legs") {
                            addJsonObject {
                                putJsonArray("steps") {
                                    addJsonObject {
                                        putJsonObject("navigationInstruction") { put("instructions", "Procedi verso la destinazione") }
                                        putJsonObject("endLocation") {
                                            putJsonObject("latLng") { put("latitude", b.first); put("longitude", b.second) }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            })
        }
    }

    private fun point(body: JsonObject, key: String): Pair<Double, Double> = runCatching {
        val ll = body.getValue(key).jsonObject.getValue("location").jsonObject.getValue("latLng").jsonObject
        ll.getValue("latitude").jsonPrimitive.double to ll.getValue("longitude").jsonPrimitive.double
    }.getOrElse { throw Fail(400, "Invalid $key.") }

    private fun greatCircleMeters(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val (la1, lo1) = Math.toRadians(a.first) to Math.toRadians(a.second)
        val (la2, lo2) = Math.toRadians(b.first) to Math.toRadians(b.second)
        val h = sin((la2 - la1) / 2).let { it * it } + cos(la1) * cos(la2) * sin((lo2 - lo1) / 2).let { it * it }
        return 2 * 6_371_008.8 * asin(sqrt(h))
    }

    /** Google's encoded-polyline format (precision 1e-5). */
    private fun encode(points: List<Pair<Double, Double>>): String = buildString {
        var prevLat = 0
        var prevLng = 0
        for ((lat, lng) in points) {
            val (y, x) = (lat * 1e5).roundToInt() to (lng * 1e5).roundToInt()
            for (delta in listOf(y - prevLat, x - prevLng)) {
                var v = if (delta < 0) (delta shl 1).inv() else delta shl 1
                while (v >= 0x20) { append(((0x20 or (v and 0x1F)) + 63).toChar()); v = v shr 5 }
                append((v + 63).toChar())
            }
            prevLat = y
            prevLng = x
        }
    }
}
