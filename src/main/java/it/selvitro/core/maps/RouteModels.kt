/*
 * Describes both sides of a Routes API computeRoutes call: the nested request body built from
 * coordinates and the serializable reply. ComputedRoute and RouteInstruction are the flattened
 * result the app works with.
 */
package it.selvitro.core.maps

import com.google.android.gms.maps.model.LatLng
import kotlinx.serialization.Serializable

/** A road route as [computeRoute] reads it: the decoded path, time, length and guidance. */
data class ComputedRoute(
    val polyline: List<LatLng>,
    val travelSeconds: Int,
    val distanceMeters: Int,
    val firstInstruction: String?,
    val stepInstructions: List<RouteInstruction>,
)

/** One step's guidance text (when given) and where the step ends. */
data class RouteInstruction(val text: String?, val endLocation: LatLng)

/** Body of the Routes API `computeRoutes` call. */
@Serializable
data class RouteRequest(val origin: RouteWaypoint, val destination: RouteWaypoint)

/**
 * These wrappers nest as origin → location → latLng → latitude/longitude, the shape the request
 * JSON needs.
 */
@Serializable
data class RouteWaypoint(val location: RouteLocation)

@Serializable
data class RouteLocation(val latLng: RouteLatLng)

@Serializable
data class RouteLatLng(val latitude: Double, val longitude: Double)

/** The fields of the `computeRoutes` answer that the field mask asks for; no route gives `{}`. */
@Serializable
data class RoutesResponse(val routes: List<Route> = emptyList()) {
    /**
     * Every field has a default, so a reply that omits any of them still decodes instead of
     * failing.
     */
    @Serializable
    data class Route(
        val polyline: Polyline? = null,
        val duration: String? = null,
        val distanceMeters: Int = 0,
        val legs: List<Leg> = emptyList(),
    )

    /**
     * The path stays encoded here; ComputedRoute.polyline holds the decoded points.
     */
    @Serializable
    data class Polyline(val encodedPolyline: String? = null)

    @Serializable
    data class Leg(val steps: List<Step> = emptyList())

    @Serializable
    data class Step(
        val navigationInstruction: NavigationInstruction? = null,
        val endLocation: RouteLocation? = null,
    )

    @Serializable
    data class NavigationInstruction(val instructions: String? = null)
}
