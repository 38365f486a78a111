/*
 * Shows a service's pickup-to-dropoff route on a Google Map in Compose, with a loading placeholder
 * and a not-found view. ServiceRouteMap resolves the endpoints and road route in an effect keyed
 * on the service id, keeps them in local state and picks one of three views from that state.
 * StaticRouteCanvas draws the markers, then either the road polyline or a dashed straight line,
 * plus a distance chip. The camera is placed in two steps: centerCamera gives a rough position
 * whenever the point list changes, and fitCamera, called once the map has loaded, moves to the
 * padded bounding box from latLngBoundsOf.
 */
package it.selvitro.core.maps

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.WrongLocation
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.RoundCap
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberMarkerState
import it.selvitro.core.design.BkColor
import it.selvitro.core.model.ServiceCard
import kotlinx.coroutines.coroutineScope
import kotlin.math.roundToInt

/** Stile mappa senza POI cliccabili: i punti di partenza/arrivo li disegniamo noi con marker/polilinee. */
const val BK_MAP_NO_POI_STYLE: String =
    """[
      {"featureType":"poi","stylers":[{"visibility":"off"}]},
      {"featureType":"poi.business","stylers":[{"visibility":"off"}]},
      {"featureType":"transit","stylers":[{"visibility":"off"}]}
    ]"""

/** Mappa ferma (dettaglio servizio): niente gesture né controlli, niente puntatore di sistema. */
val BK_STATIC_MAP_UI_SETTINGS: MapUiSettings =
    MapUiSettings(
        compassEnabled = false,
        mapToolbarEnabled = false,
        myLocationButtonEnabled = false,
        rotationGesturesEnabled = false,
        scrollGesturesEnabled = false,
        scrollGesturesEnabledDuringRotateOrZoom = false,
        tiltGesturesEnabled = false,
        zoomControlsEnabled = false,
        zoomGesturesEnabled = false,
    )

/** Mappa con gesture attive (tracking): pan/zoom/rotazione, ma niente UI di sistema. */
val BK_INTERACTIVE_MAP_UI_SETTINGS: MapUiSettings =
    MapUiSettings(
        compassEnabled = false,
        mapToolbarEnabled = false,
        myLocationButtonEnabled = false,
        zoomControlsEnabled = false,
    )

/**
 * Mappa statica di un servizio: partenza → arrivo col percorso stradale e stato di
 * caricamento/errore.
 */
@Composable
fun ServiceRouteMap(
    service: ServiceCard,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    var pickup by remember { mutableStateOf<LatLng?>(null) }
    var dropoff by remember { mutableStateOf<LatLng?>(null) }
    var route by remember { mutableStateOf<List<LatLng>>(emptyList()) }
    var distanceKm by remember { mutableStateOf<Double?>(null) }
    var minutes by remember { mutableStateOf<Double?>(null) }
    var mapReady by remember { mutableStateOf(false) }

    // Keyed on service.id, so a different service restarts the effect and cancels the running one;
    // a changed card with the same id does not. State is cleared first so the previous route and
    // distance never show while the new ones load.
    LaunchedEffect(service.id) {
        mapReady = false
        route = emptyList()
        distanceKm = null
        minutes = null
        // coroutineScope returns only after any child coroutines started inside it have finished,
        // so both endpoints are settled before they are used.
        val (src, dst) = coroutineScope { resolveServiceEndpoints(context, service) }
        pickup = src
        dropoff = dst
        // With a missing endpoint no route is requested. Both null leads to the empty view;
        // exactly one leads to the canvas with a single marker and no line.
        if (src == null || dst == null) {
            mapReady = true
            return@LaunchedEffect
        }
        // The key, package name and signing-certificate SHA-1 are passed to computeRoute together
        // with the two endpoints.
        val key = mapsApiKey(context)
        val pkg = context.packageName
        val sha = appSigningCertSha1(context)
        val geo = computeRoute(src, dst, key, pkg, sha)
        // A route is accepted only with at least two points; otherwise route stays empty and
        // distance and minutes stay null. Example: distanceMeters 12400 gives 12.4 km, and
        // travelSeconds 1530 gives 25.5 min.
        if (geo != null && geo.polyline.size > 1) {
            route = geo.polyline
            distanceKm = geo.distanceMeters / 1_000.0
            minutes = geo.travelSeconds / 60.0
        }
        // Set on both paths, so once the effect finishes the loading placeholder always gives way.
        mapReady = true
    }

    when {
        // Order matters: loading comes first, then the empty view only when both endpoints are
        // null, and any other case goes to the canvas.
        !mapReady -> RouteMapLoading(height = 180.dp, modifier = modifier)
        pickup == null && dropoff == null -> RouteMapEmpty(modifier = modifier)
        else ->
            StaticRouteCanvas(
                pickup = pickup,
                dropoff = dropoff,
                pickupLabel = service.fromLabel,
                dropoffLabel = service.toLabel,
                route = route,
                distanceKm = distanceKm,
                minutes = minutes,
                modifier = modifier,
            )
    }
}

@Composable
private fun StaticRouteCanvas(
    pickup: LatLng?,
    dropoff: LatLng?,
    pickupLabel: String?,
    dropoffLabel: String?,
    route: List<LatLng>,
    distanceKm: Double?,
    minutes: Double?,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(18.dp)
    // Saved with CameraPositionState.Saver, so the camera position survives configuration changes.
    val cameraState = rememberSaveable(saver = CameraPositionState.Saver) { CameraPositionState() }
    // Holds the endpoints plus every route point, so the camera fit covers both markers and the
    // whole line. The list is rebuilt only when one of the three inputs changes.
    val bounds =
        remember(pickup, dropoff, route) {
            buildList {
                if (pickup != null) add(pickup)
                if (dropoff != null) add(dropoff)
                addAll(route)
            }
        }
    // Sets a rough camera each time the point list changes, before the map has loaded and before
    // the bounds fit runs.
    LaunchedEffect(bounds) { centerCamera(cameraState, bounds) }

    val density = LocalDensity.current
    // Converted to pixels because the polyline width and the bounds padding are given in pixels.
    val strokePx = with(density) { 4.dp.toPx() }
    val paddingPx = with(density) { 24.dp.roundToPx() }

    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .height(180.dp)
                .clip(shape)
                .border(1.dp, BkColor.line, shape)
                .testTag("service-route-map"),
        contentAlignment = Alignment.TopStart,
    ) {
        // The bounds fit is done in onMapLoaded because it depends on the map's measured size;
        // centerCamera has already placed the camera by then.
        GoogleMap(
            modifier = Modifier.fillMaxWidth().height(180.dp),
            cameraPositionState = cameraState,
            properties = bkStaticMapProperties(),
            uiSettings = BK_STATIC_MAP_UI_SETTINGS,
            onMapLoaded = { fitCamera(cameraState, bounds, paddingPx) },
        ) {
            if (pickup != null) {
                // The key includes the position, so a new pickup gets fresh marker state instead
                // of keeping the old remembered position.
                Marker(
                    state = rememberMarkerState(key = "pickup-$pickup", position = pickup),
                    title = pickupLabel ?: "Partenza",
                    icon = azureMarker(),
                )
            }
            if (dropoff != null) {
                Marker(
                    state = rememberMarkerState(key = "dropoff-$dropoff", position = dropoff),
                    title = dropoffLabel ?: "Arrivo",
                )
            }
            // A road route needs at least two points. Without one, and only when both endpoints
            // exist, a thinner, translucent dashed straight segment stands in as an estimate.
            if (route.size > 1) {
                Polyline(
                    points = route,
                    color = BkColor.azure,
                    width = strokePx,
                    startCap = RoundCap(),
                    endCap = RoundCap(),
                    jointType = JointType.ROUND,
                )
            } else if (pickup != null && dropoff != null) {
                Polyline(
                    points = listOf(pickup, dropoff),
                    color = BkColor.azure.copy(alpha = 0.7f),
                    width = with(density) { 3.dp.toPx() },
                    pattern = listOf(Dash(with(density) { 6.dp.toPx() }), Gap(with(density) { 7.dp.toPx() })),
                    startCap = RoundCap(),
                    endCap = RoundCap(),
                )
            }
        }

        // Both values are set only when a route was accepted, so the chip appears only with a road
        // polyline.
        if (distanceKm != null && minutes != null) {
            DistanceChip(distanceKm, minutes, modifier = Modifier.align(Alignment.BottomStart).padding(10.dp))
        }
    }
}

@Composable
private fun DistanceChip(
    distanceKm: Double,
    minutes: Double,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier =
            modifier
                .clip(RoundedCornerShape(99.dp))
                .background(BkColor.screen.copy(alpha = 0.82f))
                .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Filled.DirectionsCar,
            contentDescription = null,
            modifier = Modifier.size(10.dp),
            tint = BkColor.ink,
        )
        // roundToInt rounds half up, so 12.4 km and 25.5 min are shown as "12 km · 26 min".
        Text(
            text = "${distanceKm.roundToInt()} km · ${minutes.roundToInt()} min",
            style = TextStyle(color = BkColor.ink, fontSize = 11.5.sp, fontWeight = FontWeight.Bold),
        )
    }
}

/** Placeholder alto [height] mentre si geocodifica e si calcola il percorso. */
@Composable
fun RouteMapLoading(
    height: Dp,
    modifier: Modifier = Modifier,
) {
    // The height comes from the caller. ServiceRouteMap passes 180.dp, matching the canvas so the
    // layout does not jump when the map replaces the placeholder.
    val shape = RoundedCornerShape(18.dp)
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .height(height)
                .clip(shape)
                .background(
                    Brush.verticalGradient(
                        listOf(BkColor.card2.copy(alpha = 0.85f), BkColor.card),
                    ),
                ).border(1.dp, BkColor.line, shape)
                .testTag("route-map-loading"),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = BkColor.azure,
                strokeWidth = 2.dp,
            )
            Text(
                text = "Calcolo il percorso…",
                style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

/** Mappa quando gli indirizzi non si riescono a geocodificare. */
@Composable
private fun RouteMapEmpty(modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(18.dp)
    // No fixed height, unlike the other two views: the row's size comes from its padding and
    // content.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(shape)
                .background(BkColor.card)
                .border(1.dp, BkColor.line, shape)
                .padding(horizontal = 14.dp, vertical = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.WrongLocation, contentDescription = null, modifier = Modifier.size(15.dp), tint = BkColor.faint)
        Text(
            text = "Posizione non trovata per questi indirizzi",
            style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}

/** [MapProperties] per la mappa "statica" (dettaglio servizio): senza POI. */
@Composable
fun bkStaticMapProperties(): MapProperties =
    remember {
        // Remembered with no keys, so recompositions reuse the same MapProperties instance and the
        // map is not given new properties each time.
        MapProperties(
            mapType = MapType.NORMAL,
            mapStyleOptions = MapStyleOptions(BK_MAP_NO_POI_STYLE),
        )
    }

/** [MapProperties] per la mappa di tracking live: solo POI rimosse + myLocation opzionale. */
@Composable
fun bkLiveMapProperties(myLocationEnabled: Boolean): MapProperties =
    remember(myLocationEnabled) {
        // Keyed on myLocationEnabled, so the properties are rebuilt only when that flag changes.
        MapProperties(
            mapType = MapType.NORMAL,
            mapStyleOptions = MapStyleOptions(BK_MAP_NO_POI_STYLE),
            isMyLocationEnabled = myLocationEnabled,
        )
    }

/** Marker del pickup con icona azzurra (default marker → hue 210°). */
@Composable
fun azureMarker(): BitmapDescriptor? =
    remember {
        // If the factory throws, the result is null and the marker falls back to the default icon.
        runCatching { BitmapDescriptorFactory.defaultMarker(210f) }.getOrNull()
    }

/** Centra la camera di [cameraPositionState] sull'insieme dei punti. */
fun centerCamera(
    cameraPositionState: CameraPositionState,
    points: List<LatLng>,
) {
    // Zero points leave the camera unchanged. One point is shown at zoom 13. Two or more give the
    // bounds center at a wide zoom of 10, which fitCamera refines later.
    when {
        points.size == 1 ->
            cameraPositionState.position = CameraPosition.fromLatLngZoom(points.first(), 13f)
        points.size > 1 ->
            latLngBoundsOf(points)?.let { bounds ->
                cameraPositionState.position = CameraPosition.fromLatLngZoom(bounds.center, 10f)
            }
    }
}

/** Un fit più preciso (bounding box) quando la mappa è caricata. */
fun fitCamera(
    cameraPositionState: CameraPositionState,
    points: List<LatLng>,
    paddingPx: Int,
) {
    // With fewer than two points no bounds fit is made, so a lone marker keeps the zoom-13 view
    // from centerCamera.
    if (points.size < 2) return
    val bounds = latLngBoundsOf(points) ?: return
    // Any exception from the move is dropped, which leaves the rough position from centerCamera in
    // place.
    runCatching {
        cameraPositionState.move(CameraUpdateFactory.newLatLngBounds(bounds, paddingPx))
    }
}

/** Bounding box dei [points], oppure `null` se la lista è vuota. */
fun latLngBoundsOf(points: List<LatLng>): LatLngBounds? {
    // The empty case is handled here because LatLngBounds.Builder.build() throws when no point was
    // included.
    if (points.isEmpty()) return null
    // The box grows to enclose each point. Example: (45.0, 9.0) and (45.5, 9.3) give southwest
    // (45.0, 9.0), northeast (45.5, 9.3) and center (45.25, 9.15).
    val b = LatLngBounds.builder()
    for (point in points) b.include(point)
    return b.build()
}
