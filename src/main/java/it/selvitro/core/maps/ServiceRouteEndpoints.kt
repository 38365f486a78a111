/*
 * Maps a service card's pickup and dropoff to coordinates by starting two resolveCoordinate
 * lookups, each given an address and label; either result may be null.
 */
package it.selvitro.core.maps

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import it.selvitro.core.model.ServiceCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Resolves the pickup and dropoff coordinates concurrently.
suspend fun CoroutineScope.resolveServiceEndpoints(
    context: Context,
    service: ServiceCard
): Pair<LatLng?, LatLng?> {
    val pickup = async { resolveCoordinate(context, service.pickupAddress, service.fromLabel) }
    val dropoff = async { resolveCoordinate(context, service.dropoffAddress, service.toLabel) }
    // Both lookups are already running before the first await, so the wait lasts only as long as
    // the slower one.
    return pickup.await() to dropoff.await()
}
