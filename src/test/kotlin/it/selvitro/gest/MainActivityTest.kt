package it.selvitro.gest

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import it.selvitro.gest.testing.appRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = appRule()

    @Test
    fun startsSignedOutOnTheLoginScreen() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        rule.onNodeWithText(context.getString(R.string.login_title)).assertIsDisplayed()
        rule.onNodeWithTag("login-submit-button").performScrollTo().assertIsDisplayed()
        rule.onNodeWithText(context.getString(R.string.login_submit)).assertIsDisplayed()
    }
}
