package it.selvitro.gest.ui.org

import android.os.Looper
import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.core.auth.SessionStore
import it.selvitro.gest.data.ApiError
import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.GestConfig
import it.selvitro.gest.data.api.createOrg
import it.selvitro.gest.data.model.ProfileDTO
import it.selvitro.gest.ui.components.GestLoadState
import it.selvitro.gest.ui.profile.ProfileForm
import it.selvitro.gest.ui.profile.ProfileState
import it.selvitro.gest.ui.profile.ProfileViewModel
import it.selvitro.gest.ui.profile.payoutStatus
import it.selvitro.gest.ui.theme.GestAppearance
import it.selvitro.gest.ui.theme.GestAppearanceStore
import it.selvitro.stubs.StubServers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Organization (link a property, create one) and profile (edit, read back, payout, appearance) against the stand-ins. */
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

    private fun await(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun linksAPropertyAndANewAccountCreatesItsOrganization() {
        val vm = OrganizationViewModel(api("host@selvitro.test", "gest-host-1"))
        vm.start()
        await { vm.state == GestLoadState.Loaded && vm.linkable.isNotEmpty() }
        assertEquals(3, vm.managed.size)
        val brera = vm.linkable.single()
        assertEquals("Monolocale Brera", brera.title)

        vm.link("p-altrui")
        await { !vm.isLinking }
        assertEquals("Elemento non trovato.", vm.linkErrorMessage)
        vm.link(brera.id)
        await { !vm.isLinking }
        assertNull(vm.linkErrorMessage)
        assertEquals(4, vm.managed.size)
        assertTrue(vm.linkable.isEmpty())

        val noOrg = api("noorg@selvitro.test", "gest-noorg-1")
        val empty = OrganizationViewModel(noOrg)
        empty.start()
        await { empty.state is GestLoadState.NoOrg }
        // The sheet refuses a blank name; a named organization then gets the account's properties to link.
        assertFalse(createOrgCanSubmit("   ", isSubmitting = false))
        runBlocking { noOrg.createOrg(name = "Bianchi Affitti") }
        empty.load()
        await { empty.state == GestLoadState.Loaded && empty.linkable.isNotEmpty() }
        assertEquals("Bilocale Bianchi", empty.linkable.single().title)
    }

    @Test
    fun profileEditIsReadBackAndAppearanceIsKept() {
        val host = api("host@selvitro.test", "gest-host-1")
        val vm = ProfileViewModel(host)
        vm.load()
        await { vm.state == ProfileState.Loaded }
        assertEquals("Giulia", vm.profile!!.firstName)
        assertTrue(runBlocking { vm.save(ProfileForm(" Anna ", "Verdi", "", "  ")) })
        assertEquals("Anna", vm.profile!!.firstName)
        assertNull(vm.profile!!.businessName)

        val again = ProfileViewModel(host)
        again.load()
        await { again.state == ProfileState.Loaded }
        assertEquals(ProfileForm("Anna", "Verdi", "", ""), ProfileForm.from(again.profile))
        assertEquals(listOf("Attivi", "In attivazione", "Non attivi"), listOf(
            again.profile, ProfileDTO(stripeConnected = true), ProfileDTO(),
        ).map { payoutStatus(it).label })

        val noOrg = ProfileViewModel(api("noorg@selvitro.test", "gest-noorg-1"))
        noOrg.load()
        await { noOrg.state is ProfileState.NoOrg }
        assertFalse(runBlocking { noOrg.save(ProfileForm("Marco", "Bianchi")) })
        assertEquals(ApiError.NoOrg().message, noOrg.saveErrorMessage)

        val app = RuntimeEnvironment.getApplication()
        GestAppearanceStore.set(app, GestAppearance.Dark)
        GestAppearanceStore.current.value = GestAppearance.Light
        GestAppearanceStore.load(app)
        assertEquals(GestAppearance.Dark, GestAppearanceStore.current.value)
    }
}
