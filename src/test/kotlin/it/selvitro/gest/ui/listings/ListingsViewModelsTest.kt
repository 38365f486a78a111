package it.selvitro.gest.ui.listings

import it.selvitro.gest.data.model.CreateListingBody
import it.selvitro.gest.testing.LoopbackApi
import it.selvitro.gest.testing.idleUntil
import it.selvitro.gest.ui.components.GestLoadState
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The listings view models against a loopback server: list, create, patch, status, photo order. */
@RunWith(RobolectricTestRunner::class)
class ListingsViewModelsTest {
    private val server = LoopbackApi()
    private val P = "properties"

    @After
    fun stop() = server.stop()

    private fun requests(prefix: String) = synchronized(server.requests) { server.requests.filter { it.startsWith(prefix) } }

    private fun json(s: String) = Json.parseToJsonElement(s).jsonObject

    @Test
    fun `list loads with platforms, a failed refresh keeps it, create returns the new id`() {
        server.reply("GET $P", 403 to """{"error":"no_org"}""", 200 to """{"properties":[{"id":"p1","title":"Casa","status":"draft","channelCount":3}]}""", 500 to "{}")
        server.reply("GET $P/linkable", 500 to "{}")
        server.reply(
            "GET channels",
            200 to """{"channels":[{"id":"c1","propertyId":"p1","propertyTitle":"Casa","platform":"airbnb","enabled":true,"icalExportPath":"x"},
                {"id":"c2","propertyId":"p1","propertyTitle":"Casa","platform":"booking","enabled":false,"icalExportPath":"y"}]}""",
        )
        val vm = PropertiesViewModel(server.api())
        vm.start()
        idleUntil { vm.state is GestLoadState.NoOrg }

        vm.load()
        idleUntil { vm.state == GestLoadState.Loaded && vm.platforms.isNotEmpty() && vm.linkableLoadFailed }
        assertEquals(listOf("Casa"), vm.managed.map { it.title })
        assertEquals(listOf("airbnb"), channelDots(vm.managed[0], vm.platforms["p1"]))
        assertEquals(List(3) { "other" }, channelDots(vm.managed[0], null))

        vm.refresh()
        idleUntil { vm.refreshErrorMessage != null && !vm.isRefreshing }
        assertEquals(GestLoadState.Loaded, vm.state)
        assertEquals(1, vm.managed.size)

        // Create: a blank title or a bad price is refused; the server's id comes back, no id is an error.
        assertFalse(createListingCanSubmit("  ", "", submitting = false))
        assertFalse(createListingCanSubmit("Villa", "12,x", submitting = false))
        assertTrue(createListingCanSubmit("Villa", "", submitting = false))
        server.reply("POST $P", 200 to """{"ok":true,"id":"p2"}""", 200 to """{"ok":true}""")
        assertEquals("p2", runBlocking { vm.createListing(createListingBody("Villa ", " ", "villa", 4, "80,5")) })
        val sent = json(requests("POST $P").first().substringAfter("$P "))
        assertEquals(setOf("title", "type", "guests", "pricePerNight"), sent.keys)
        assertEquals("80.5", sent["pricePerNight"]!!.jsonPrimitive.content)
        assertNull(runBlocking { vm.createListing(CreateListingBody("Villa")) })
        assertEquals("Risposta del server incompleta. Riprova.", vm.createErrorMessage)
    }

    @Test
    fun `edits are patched with only the touched fields, status and photo changes roll back on failure`() {
        server.reply(
            "GET $P/p1",
            200 to """{"id":"p1","slug":"casa","status":"draft","title":"Casa","pricePerNight":80,"guests":2,"bedrooms":1,"bathrooms":1,
                "amenities":["Wi-Fi"],"seasonalPricing":[],"highlights":[],"safetyFeatures":[],"sleepingArrangements":[]}""",
        )
        server.reply("GET $P/p1/photos", 200 to """{"photos":[{"url":"a","position":1},{"url":"b","position":0}]}""")
        server.reply("PATCH $P/p1", 200 to """{"ok":true}""", 500 to """{"error":"Errore del server"}""")
        server.reply("POST $P/p1/status", 500 to "{}")
        server.reply("PUT $P/p1/photos/order", 200 to """{"ok":true}""")
        server.reply("DELETE $P/p1/photos", 500 to "{}")
        val vm = ListingEditViewModel(server.api(), "p1")
        vm.start()
        idleUntil { vm.state == ListingEditState.Loaded && vm.photos.size == 2 }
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
        idleUntil { !vm.isSaving }
        assertEquals(
            json("""{"title":"Casa al mare","pricePerNight":95.5,"checkOut":"11:00"}"""),
            json(requests("PATCH").single().substringAfter("p1 ")),
        )
        assertFalse(vm.isDirty)
        assertEquals("Casa al mare", vm.listing!!.title)

        vm.form = vm.form!!.copy(title = "Altro")
        vm.save()
        idleUntil { !vm.isSaving }
        assertEquals("Casa al mare", vm.listing!!.title)
        assertEquals("Errore del server", vm.saveErrorMessage)
        assertTrue(vm.isDirty)

        synchronized(server.requests) {
            vm.setStatus("publish")
            assertEquals("published", vm.listing!!.status)
        }
        idleUntil { !vm.isChangingStatus }
        assertEquals("draft", vm.listing!!.status)
        assertEquals("""{"action":"publish"}""", requests("POST $P/p1/status").single().substringAfter("status "))

        vm.movePhoto("a", 0)
        vm.deletePhoto("b")
        idleUntil { vm.photoErrorMessage != null }
        assertEquals(listOf("a", "b"), vm.photos.map { it.url })
        assertEquals("""{"orderedUrls":["a","b"]}""", requests("PUT").single().substringAfter("order "))
    }
}
