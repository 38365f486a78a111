package it.selvitro.gest.ui.org

import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.core.auth.SessionStore
import it.selvitro.gest.data.ApiError
import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.GestConfig
import it.selvitro.gest.data.api.createOrg
import it.selvitro.gest.data.model.ProfileDTO
import it.selvitro.gest.testing.idleUntil
import it.selvitro.gest.ui.components.GestLoadState
import it.selvitro.gest.ui.profile.ProfileForm
import it.selvitro.gest.ui.profile.ProfileState
import it.selvitro.gest.ui.profile.ProfileViewModel
import it.selvitro.gest.ui.profile.payoutStatus
import it.selvitro.stubs.StubServers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Organization (a refused link, properties after creating one) and profile (payout statuses, a refused save) against the stand-ins; the jobs themselves run from MainActivity in OrgProfileReviewsJobsTest. */
@RunWith(RobolectricTestRunner::class)
class OrgProfileTest {
    @Before
    fun setUp() {
        System.setProperty(GestConfig.SERVER_PROPERTY, StubServers.start())
        StubServers.reset()
    }

    private fun api(email: String, password: String): GestApi {
        val auth = GoTrueAuthStore(SessionStore(RuntimeEnvironment.getApplication()), GestConfig.gotrueBase, GestConfig.ANON_KEY)
        runBlocking { auth.login(email, password) }
        return GestApi(auth, GestConfig.apiBase)
    }

    @Test
    fun aForeignPropertyIsNotLinkedAndANewOrganizationGetsItsPropertiesToLink() {
        val vm = OrganizationViewModel(api("host@selvitro.test", "gest-host-1"))
        vm.start()
        idleUntil { vm.state == GestLoadState.Loaded && vm.linkable.isNotEmpty() }
        assertEquals(3, vm.managed.size)
        vm.link("p-altrui")
        idleUntil { !vm.isLinking }
        assertEquals("Elemento non trovato.", vm.linkErrorMessage)
        assertEquals(3, vm.managed.size)

        val noOrg = api("noorg@selvitro.test", "gest-noorg-1")
        val empty = OrganizationViewModel(noOrg)
        empty.start()
        idleUntil { empty.state is GestLoadState.NoOrg }
        runBlocking { noOrg.createOrg(name = "Bianchi Affitti") }
        empty.load()
        idleUntil { empty.state == GestLoadState.Loaded && empty.linkable.isNotEmpty() }
        assertEquals("Bilocale Bianchi", empty.linkable.single().title)
    }

    @Test
    fun payoutStatusesAndASaveWithoutOrganizationFails() {
        assertEquals(listOf("In attivazione", "Non attivi"), listOf(ProfileDTO(stripeConnected = true), ProfileDTO()).map { payoutStatus(it).label })

        val noOrg = ProfileViewModel(api("noorg@selvitro.test", "gest-noorg-1"))
        noOrg.load()
        idleUntil { noOrg.state is ProfileState.NoOrg }
        assertFalse(runBlocking { noOrg.save(ProfileForm("Marco", "Bianchi")) })
        assertEquals(ApiError.NoOrg().message, noOrg.saveErrorMessage)
    }
}
