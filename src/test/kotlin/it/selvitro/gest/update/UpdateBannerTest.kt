package it.selvitro.gest.update

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import it.selvitro.gest.BuildConfig
import it.selvitro.gest.data.GestConfig
import it.selvitro.gest.testing.idleUntil
import it.selvitro.stubs.StubServers
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The update banner reads the manifest from GestConfig; "Aggiorna" downloads the APK and opens the installer. */
@RunWith(RobolectricTestRunner::class)
class UpdateBannerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val rule = createComposeRule()

    /** The compose rule's host activity is not in the app's manifest: registered before it starts. */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule { base, _ ->
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        base
    }.around(rule)

    init {
        System.setProperty(GestConfig.SERVER_PROPERTY, StubServers.start())
    }

    @After
    fun tearDown() = StubServers.reset()

    @Test
    fun aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() {
        StubServers.offerUpdate(10, "1.0")
        assertNull(runBlocking { UpdateCheck.check(BuildConfig.VERSION_CODE, GestConfig.updateJsonUrl) })

        StubServers.offerUpdate(11, "1.1")
        rule.setContent { UpdateBanner() }
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("gest-update-button").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Versione 1.1 pronta per il download.").assertExists()
        rule.onNodeWithTag("gest-update-button").performClick()
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://it.selvitro.gest.fileprovider/updates/gest-11.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(File(app.cacheDir, "updates/gest-11.apk").readText().startsWith("stub apk"))

        var failed = false
        UpdateInstaller.start(app, UpdateCheck.AppVersionInfo(12, "1.2", "${StubServers.base}/nowhere.apk"), {}, { failed = true })
        idleUntil { failed }
    }
}
