package it.selvitro.core.maps

import android.location.Location
import com.google.android.gms.maps.model.LatLng
import it.selvitro.stubs.StubServers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** computeRoute through the Routes stand-in: request body, answer parsing, polyline decoding. */
@RunWith(RobolectricTestRunner::class)
class RouteEngineTest {
    init {
        System.setProperty("core.routes.base", StubServers.start())
    }

    private val napoli = LatLng(40.8518, 14.2681)
    private val sorrento = LatLng(40.6263, 14.3758)

    @Test
    fun computesTheRouteBetweenTheTwoPoints() = runBlocking {
        val route = computeRoute(napoli, sorrento, "test-key", "it.selvitro.gest", "AB12")!!
        assertEquals(2, route.polyline.size)
        assertEquals(napoli.latitude, route.polyline[0].latitude, 1e-5)
        assertEquals(sorrento.longitude, route.polyline[1].longitude, 1e-5)
        val meters = FloatArray(1).also { Location.distanceBetween(napoli.latitude, napoli.longitude, sorrento.latitude, sorrento.longitude, it) }[0]
        assertEquals(meters.toDouble(), route.distanceMeters.toDouble(), meters * 0.01)
        assertEquals(route.distanceMeters / (50_000.0 / 3600), route.travelSeconds.toDouble(), 1.0)
        assertEquals("Procedi verso la destinazione", route.firstInstruction)
        assertEquals(sorrento.latitude, route.stepInstructions.single().endLocation.latitude, 1e-9)
        // No key: no call; a refused call: null as well.
        assertNull(computeRoute(napoli, sorrento, " "))
        System.setProperty("core.routes.base", StubServers.base + "/nowhere")
        assertNull(computeRoute(napoli, sorrento, "test-key"))
    }
}
