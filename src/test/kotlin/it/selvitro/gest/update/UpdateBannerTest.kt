package it.selvitro.gest.update

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import it.selvitro.gest.data.GestConfig
import it.selvitro.gest.testing.idleUntil
import it.selvitro.stubs.StubServers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The update's download failing (the offer and the installer run from MainActivity in GestMainTabsTest). */
@RunWith(RobolectricTestRunner::class)
class UpdateBannerTest {
    @Test
    fun aDownloadThatFailsIsReported() {
        System.setProperty(GestConfig.SERVER_PROPERTY, StubServers.start())
        val app = ApplicationProvider.getApplicationContext<Application>()
        var failed = false
        // Only the second lambda records anything, so the wait at the end ends only through the
        // failure callback.
        UpdateInstaller.start(app, UpdateCheck.AppVersionInfo(12, "1.2", "${StubServers.base}/nowhere.apk"), {}, { failed = true })
        idleUntil { failed }
    }
}
