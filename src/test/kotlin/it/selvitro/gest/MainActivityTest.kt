package it.selvitro.gest

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import it.selvitro.gest.data.GestConfig
import it.selvitro.stubs.StubServers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    init {
        System.setProperty(GestConfig.SERVER_PROPERTY, StubServers.start())
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsSignedOutOnTheLoginScreen() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        rule.onNodeWithText(context.getString(R.string.login_title)).assertIsDisplayed()
        rule.onNodeWithTag("login-submit-button").performScrollTo().assertIsDisplayed()
        rule.onNodeWithText(context.getString(R.string.login_submit)).assertIsDisplayed()
    }
}
