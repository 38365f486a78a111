/*
 * Tests PropertiesViewModel and ListingEditViewModel directly, against either standInApi or a
 * LoopbackApi with canned replies, polling with idleUntil after each asynchronous call. The cases
 * are the ones the UI tests don't reach. They cover an account with no organization, a refresh
 * that fails while keeping the list, channel dots and a failed linkable list, and a create
 * answered without an id. The last test covers rollback of optimistic saves, status changes and
 * photo deletes when the servers are offline.
 */
package it.selvitro.gest.ui.listings

import it.selvitro.gest.data.model.CreateListingBody
import it.selvitro.gest.testing.LoopbackApi
import it.selvitro.gest.testing.idleUntil
import it.selvitro.gest.testing.standInApi
import it.selvitro.gest.ui.components.GestLoadState
import it.selvitro.stubs.StubServers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The listings view models' rules and failures the job test doesn't meet: list, create, edit, status, photos. */
@RunWith(RobolectricTestRunner::class)
class ListingsViewModelsTest {
    @Test
    fun `no organization has its own state, a failed refresh keeps the list`() {
        // standInApi with the noorg account's arguments must lead to the NoOrg state instead of
        // Loaded.
        val noOrg = PropertiesViewModel(standInApi("noorg@selvitro.test", "gest-noorg-1"))
        noOrg.start()
        idleUntil { noOrg.state is GestLoadState.NoOrg }

        val vm = PropertiesViewModel(standInApi())
        vm.start()
        // Waiting for the refresh to finish as well means the offline switch cannot cut into the
        // first load.
        idleUntil { vm.state == GestLoadState.Loaded && !vm.isRefreshing }
        val titles = vm.managed.map { it.title }
        StubServers.setOffline(true)
        vm.refresh()
        idleUntil { vm.refreshErrorMessage != null && !vm.isRefreshing }
        // A failed refresh only sets refreshErrorMessage, while the state stays Loaded and the
        // titles are unchanged.
        assertEquals(GestLoadState.Loaded, vm.state)
        assertEquals(titles, vm.managed.map { it.title })
    }

    @Test
    fun `the dots follow the channels, a failed linkable list is flagged, a create with no id is an error`() {
        // A failing linkable list and a create answered without id: a loopback server gives them.
        val server = LoopbackApi()
        // p1 claims three channels, but only two come back and one of those is disabled.
        server.reply("GET properties", 200 to """{"properties":[{"id":"p1","title":"Casa","status":"draft","channelCount":3}]}""")
        server.reply("GET properties/linkable", 500 to "{}")
        server.reply(
            "GET channels",
            200 to """{"channels":[{"id":"c1","propertyId":"p1","propertyTitle":"Casa","platform":"airbnb","enabled":true,"icalExportPath":"x"},
                {"id":"c2","propertyId":"p1","propertyTitle":"Casa","platform":"booking","enabled":false,"icalExportPath":"y"}]}""",
        )
        server.reply("POST properties", 200 to """{"ok":true}""")
        val vm = PropertiesViewModel(server.api())
        vm.start()
        // All three conditions are awaited because properties, platforms and the linkable list
        // arrive separately.
        idleUntil { vm.state == GestLoadState.Loaded && vm.platforms.isNotEmpty() && vm.linkableLoadFailed }
        // With platform data, only the enabled airbnb channel makes a dot and the disabled booking
        // channel is left out.
        assertEquals(listOf("airbnb"), channelDots(vm.managed[0], vm.platforms["p1"]))
        // Without platform data, the dots fall back to channelCount, giving three "other" dots.
        assertEquals(List(3) { "other" }, channelDots(vm.managed[0], null))
        // A 200 reply without an id counts as failure: createListing returns null and sets the
        // incomplete-response message.
        assertNull(runBlocking { vm.createListing(CreateListingBody("Villa")) })
        assertEquals("Risposta del server incompleta. Riprova.", vm.createErrorMessage)
        server.stop()
    }

    @Test
    fun `a blank title is not sent, a failed save, status change or photo delete is rolled back`() {
        val vm = ListingEditViewModel(standInApi(), "p-navigli")
        vm.start()
        // The two seeded photos are awaited too, since they can arrive after the listing.
        idleUntil { vm.state == ListingEditState.Loaded && vm.photos.size == 2 }
        val seeded = vm.form!!
        // A whitespace title fails validation, so save sends nothing and isSaving ends false.
        vm.form = seeded.copy(title = " ")
        vm.save()
        assertTrue(validationMessages(vm.form!!).isNotEmpty())
        assertFalse(vm.isSaving)

        // Offline makes the next save fail.
        StubServers.setOffline(true)
        vm.form = seeded.copy(title = "Altro")
        vm.save()
        idleUntil { !vm.isSaving }
        // The listing keeps its seeded title, an error is shown, and the form stays dirty so the
        // edit isn't lost.
        assertEquals(seeded.title, vm.listing!!.title)
        assertNotNull(vm.saveErrorMessage)
        assertTrue(vm.isDirty)

        // Holding the stand-ins keeps them from answering before the optimistic status is seen.
        StubServers.read {
            vm.setStatus("pause")
            // Inside the held read, the status already shows paused before any answer arrives.
            assertEquals("paused", vm.listing!!.status)
        }
        idleUntil { !vm.isChangingStatus }
        // Once the change has failed, the status is back to published.
        assertEquals("published", vm.listing!!.status)

        val photos = vm.photos.map { it.url }
        // The delete fails offline, and after the error the photo list is back as it was.
        vm.deletePhoto(photos[0])
        idleUntil { vm.photoErrorMessage != null }
        assertEquals(photos, vm.photos.map { it.url })
    }
}
