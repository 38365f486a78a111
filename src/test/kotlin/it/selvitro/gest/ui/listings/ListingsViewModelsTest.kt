package it.selvitro.gest.ui.listings

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.core.auth.SessionStore
import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.model.CreateListingBody
import it.selvitro.gest.ui.components.GestLoadState
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The listings view models against a loopback server: list, create, patch, status, photo order. */
@RunWith(RobolectricTestRunner::class)
class ListingsViewModelsTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base get() = "http://127.0.0.1:${server.address.port}"
    private val P = "/api/host-app/properties"

    /** Reply per "METHOD path"; a queued list is used up in order, its last entry then repeats. */
    private val replies = mutableMapOf<String, MutableList<Pair<Int, String>>>()
    private val seen = mutableListOf<String>()

    @Before
    fun start() {
        server.createContext("/") { ex ->
            val key = "${ex.requestMethod} ${ex.requestURI.path}"
            val body = ex.requestBody.readBytes().decodeToString()
            synchronized(seen) { seen += if (body.isEmpty()) key else "$key $body" }
            val queue = replies[key]
            val (code, text) = queue?.let { if (it.size > 1) it.removeAt(0) else it[0] } ?: (404 to "{}")
            val bytes = text.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
            ex.close()
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun reply(key: String, vararg r: Pair<Int, String>) { replies[key] = r.toMutableList() }

    private fun api(): GestApi {
        val auth = GoTrueAuthStore(SessionStore(ApplicationProvider.getApplicationContext()), base, "anon")
        auth.adoptSession("tok", "ref", 3600, "host@example.it")
        return GestApi(auth, base)
    }

    private fun await(what: String, done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out: $what")
    }

    private fun requests(prefix: String) = synchronized(seen) { seen.filter { it.startsWith(prefix) } }

    private fun json(s: String) = Json.parseToJsonElement(s).jsonObject

    @Test
    fun `list loads with platforms, a failed refresh keeps it, create returns the new id`() {
        reply("GET $P", 403 to """{"error":"no_org"}""", 200 to """{"properties":[{"id":"p1","title":"Casa","status":"draft","channelCount":3}]}""", 500 to "{}")
        reply("GET $P/linkable", 500 to "{}")
        reply(
            "GET /api/host-app/channels",
            200 to """{"channels":[{"id":"c1","propertyId":"p1","propertyTitle":"Casa","platform":"airbnb","enabled":true,"icalExportPath":"x"},
                {"id":"c2","propertyId":"p1","propertyTitle":"Casa","platform":"booking","enabled":false,"icalExportPath":"y"}]}""",
        )
        val vm = PropertiesViewModel(api())
        vm.start()
        await("no org") { vm.state is GestLoadState.NoOrg }

        vm.load()
        await("loaded") { vm.state == GestLoadState.Loaded && vm.platforms.isNotEmpty() && vm.linkableLoadFailed }
        assertEquals(listOf("Casa"), vm.managed.map { it.title })
        assertEquals(listOf("airbnb"), channelDots(vm.managed[0], vm.platforms["p1"]))
        assertEquals(List(3) { "other" }, channelDots(vm.managed[0], null))

        vm.refresh()
        await("refresh error") { vm.refreshErrorMessage != null && !vm.isRefreshing }
        assertEquals(GestLoadState.Loaded, vm.state)
        assertEquals(1, vm.managed.size)

        // Create: a blank title or a bad price is refused; the server's id comes back, no id is an error.
        assertFalse(createListingCanSubmit("  ", "", submitting = false))
        assertFalse(createListingCanSubmit("Villa", "12,x", submitting = false))
        assertTrue(createListingCanSubmit("Villa", "", submitting = false))
        reply("POST $P", 200 to """{"ok":true,"id":"p2"}""", 200 to """{"ok":true}""")
        assertEquals("p2", runBlocking { vm.createListing(createListingBody("Villa ", " ", "villa", 4, "80,5")) })
        val sent = json(requests("POST $P").first().substringAfter("$P "))
        assertEquals(setOf("title", "type", "guests", "pricePerNight"), sent.keys)
        assertEquals("80.5", sent["pricePerNight"]!!.jsonPrimitive.content)
        assertNull(runBlocking { vm.createListing(CreateListingBody("Villa")) })
        assertEquals("Risposta del server incompleta. Riprova.", vm.createErrorMessage)
    }

    @Test
    fun `edits are patched with only the touched fields, status and photo changes roll back on failure`() {
        reply(
            "GET $P/p1",
            200 to """{"id":"p1","slug":"casa","status":"draft","title":"Casa","pricePerNight":80,"guests":2,"bedrooms":1,"bathrooms":1,
                "amenities":["Wi-Fi"],"seasonalPricing":[],"highlights":[],"safetyFeatures":[],"sleepingArrangements":[]}""",
        )
        reply("GET $P/p1/photos", 200 to """{"photos":[{"url":"a","position":1},{"url":"b","position":0}]}""")
        reply("PATCH $P/p1", 200 to """{"ok":true}""", 500 to """{"error":"Errore del server"}""")
        reply("POST $P/p1/status", 500 to "{}")
        reply("PUT $P/p1/photos/order", 200 to """{"ok":true}""")
        reply("DELETE $P/p1/photos", 500 to "{}")
        val vm = ListingEditViewModel(api(), "p1")
        vm.start()
        await("loaded") { vm.state == ListingEditState.Loaded && vm.photos.size == 2 }
        assertEquals(listOf("b", "a"), vm.photos.map { it.url })
        val seeded = vm.form!!
        assertFalse(vm.isDirty)

        // A blank title is refused before any request.
        vm.form = seeded.copy(title = " ")
        vm.save()
        assertTrue(validationMessages(vm.form!!).isNotEmpty())
        assertFalse(vm.isSaving)

        vm.form = seeded.copy(title = "Casa al mare", pricePerNightText = "95,5", checkOut = "11:00")
        vm.save()
        await("saved") { !vm.isSaving }
        assertEquals(
            json("""{"title":"Casa al mare","pricePerNight":95.5,"checkOut":"11:00"}"""),
            json(requests("PATCH").single().substringAfter("p1 ")),
        )
        assertFalse(vm.isDirty)
        assertEquals("Casa al mare", vm.listing!!.title)

        vm.form = vm.form!!.copy(title = "Altro")
        vm.save()
        await("failed save") { !vm.isSaving }
        assertEquals("Casa al mare", vm.listing!!.title)
        assertEquals("Errore del server", vm.saveErrorMessage)
        assertTrue(vm.isDirty)

        vm.setStatus("publish")
        assertEquals("published", vm.listing!!.status)
        await("status") { !vm.isChangingStatus }
        assertEquals("draft", vm.listing!!.status)
        assertEquals("""{"action":"publish"}""", requests("POST $P/p1/status").single().substringAfter("status "))

        vm.movePhoto("a", 0)
        vm.deletePhoto("b")
        await("photo calls") { vm.photoErrorMessage != null }
        assertEquals(listOf("a", "b"), vm.photos.map { it.url })
        assertEquals("""{"orderedUrls":["a","b"]}""", requests("PUT").single().substringAfter("order "))
    }
}
