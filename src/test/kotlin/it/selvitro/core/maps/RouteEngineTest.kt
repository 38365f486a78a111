package it.selvitro.core.maps

import android.location.Address
import android.location.Geocoder
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import it.selvitro.core.model.ServiceCard
import it.selvitro.gest.testing.withHostActivity
import it.selvitro.stubs.StubServers
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

private val napoli = LatLng(40.8518, 14.2681)
private val sorrento = LatLng(40.6263, 14.3758)

/** computeRoute through the Routes stand-in (request body, answer parsing); ServiceRouteMap starting its map. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RouteEngineTest.Places::class])
class RouteEngineTest {
    init {
        System.setProperty("core.routes.base", StubServers.start())
    }

    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain: RuleChain = withHostActivity(rule)

    /** The device's geocoder here: it knows the two places of the example. */
    @Implements(Geocoder::class)
    class Places {
        @Implementation
        fun getFromLocationName(name: String, max: Int, listener: Geocoder.GeocodeListener) {
            val at = mapOf("Via Toledo 10, Napoli, Italia" to napoli, "Piazza Tasso, Sorrento, Italia" to sorrento)[name]
            listener.onGeocode(listOfNotNull(at).map { Address(Locale.ITALY).apply { latitude = it.latitude; longitude = it.longitude } })
        }

        companion object {
            @JvmStatic @Implementation
            fun isPresent() = true
        }
    }

    @Test
    fun computesTheRouteBetweenTheTwoPoints() = runBlocking {
        val route = computeRoute(napoli, sorrento, "test-key", "it.selvitro.gest", "AB12")!!
        assertEquals(2, route.polyline.size)
        assertEquals(napoli.latitude, route.polyline[0].latitude, 1e-5)
        assertEquals(sorrento.longitude, route.polyline[1].longitude, 1e-5)
        assertTrue(route.distanceMeters > 0 && route.travelSeconds > 0)
        assertEquals("Procedi verso la destinazione", route.firstInstruction)
        assertEquals(sorrento.latitude, route.stepInstructions.single().endLocation.latitude, 1e-9)
        // No key: no call; a refused call: null as well.
        assertNull(computeRoute(napoli, sorrento, " "))
        System.setProperty("core.routes.base", StubServers.base + "/nowhere")
        assertNull(computeRoute(napoli, sorrento, "test-key"))
    }

    @Test
    fun serviceRouteMapStartsItsMap() {
        rule.setContent { ServiceRouteMap(ServiceCard("s1", "Via Toledo 10, Napoli", "Piazza Tasso, Sorrento", "Hotel", "Porto")) }
        // maps-compose adds the map's view once it has started the map; what it throws on the way
        // (on a background coroutine) fails the test when the rule ends.
        rule.waitUntil(15_000) {
            // That coroutine reports the start in a state that only a recomposition reads.
            rule.waitForIdle()
            rule.activity.window.decorView.hasMap()
        }
    }
}

private fun View.hasMap(): Boolean = this is MapView || this is ViewGroup && (0 until childCount).any { getChildAt(it).hasMap() }
