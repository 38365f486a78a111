/*
 * Tests the organization and profile view models directly on standInApi clients, with no UI. Each
 * case calls start or load, then idles until the state settles before asserting. Two accounts are
 * used: the seeded host and one without an organization, which reaches the refusal and NoOrg
 * branches.
 */
package it.selvitro.gest.ui.org

import it.selvitro.gest.data.ApiError
import it.selvitro.gest.data.model.ProfileDTO
import it.selvitro.gest.testing.idleUntil
import it.selvitro.gest.testing.standInApi
import it.selvitro.gest.ui.components.GestLoadState
import it.selvitro.gest.ui.profile.ProfileForm
import it.selvitro.gest.ui.profile.ProfileState
import it.selvitro.gest.ui.profile.ProfileViewModel
import it.selvitro.gest.ui.profile.payoutStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Organization (a refused link, no organization) and profile (payout statuses, a refused save) against the stand-ins; the jobs themselves run from MainActivity in OrgProfileReviewsJobsTest. */
@RunWith(RobolectricTestRunner::class)
class OrgProfileTest {
    @Test
    fun aForeignPropertyIsNotLinkedAndNoOrganizationHasItsOwnState() {
        val vm = OrganizationViewModel(standInApi())
        vm.start()
        // Waiting for linkable as well as Loaded keeps the link call below from running before the
        // available properties have arrived.
        idleUntil { vm.state == GestLoadState.Loaded && vm.linkable.isNotEmpty() }
        assertEquals(3, vm.managed.size)
        // The refusal only sets linkErrorMessage: managed still holds its 3 entries, and isLinking
        // goes back to false.
        vm.link("p-altrui")
        idleUntil { !vm.isLinking }
        assertEquals("Elemento non trovato.", vm.linkErrorMessage)
        assertEquals(3, vm.managed.size)

        val empty = OrganizationViewModel(standInApi("noorg@selvitro.test", "gest-noorg-1"))
        empty.start()
        idleUntil { empty.state is GestLoadState.NoOrg }
    }

    @Test
    fun payoutStatusesAndASaveWithoutOrganizationFails() {
        // A profile that is connected to Stripe but has nothing else set reads as in activation. A
        // default profile reads as not active.
        assertEquals(listOf("In attivazione", "Non attivi"), listOf(ProfileDTO(stripeConnected = true), ProfileDTO()).map { payoutStatus(it).label })

        val noOrg = ProfileViewModel(standInApi("noorg@selvitro.test", "gest-noorg-1"))
        noOrg.load()
        idleUntil { noOrg.state is ProfileState.NoOrg }
        // save suspends, so runBlocking waits for its Boolean. false is the refused save, and its
        // message matches ApiError.NoOrg.
        assertFalse(runBlocking { noOrg.save(ProfileForm("Marco", "Bianchi")) })
        assertEquals(ApiError.NoOrg().message, noOrg.saveErrorMessage)
    }
}
