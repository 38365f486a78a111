package it.selvitro.gest

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import it.selvitro.gest.auth.OAuthCallbackBus
import it.selvitro.gest.ui.theme.GestAppearanceStore
import it.selvitro.gest.ui.theme.GestTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The no-argument call applies default bar styles until the LaunchedEffect below re-issues
        // them with transparent styles.
        enableEdgeToEdge()

        // App graph + appearance store, then deep-link capture.
        GestAppGraph.init(applicationContext)
        // Loaded before setContent, whose first composition reads GestAppearanceStore.current.
        GestAppearanceStore.load(applicationContext)

        // OAuth callbacks arrive as deep links; capture them before the first
        // frame so an auth return on cold start isn't lost. Skip on a config
        // change (rotation) to avoid double-delivering the same intent.
        if (savedInstanceState == null) {
            consumeOAuthIntent(intent)
        }

        setContent {
            val appearance by GestAppearanceStore.current
            val dark = appearance.isDark()
            // enableEdgeToEdge derives the bar icon contrast from the style's
            // dark flag, so re-issue it whenever the brightness flips — this
            // keeps the status/nav icons legible in both light and dark mode.
            LaunchedEffect(dark) {
                val barStyle = if (dark) {
                    // dark() takes a single scrim, while light() takes both the light and dark
                    // scrims; all are transparent here.
                    SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
                } else {
                    SystemBarStyle.light(
                        android.graphics.Color.TRANSPARENT,
                        android.graphics.Color.TRANSPARENT
                    )
                }
                enableEdgeToEdge(
                    statusBarStyle = barStyle,
                    navigationBarStyle = barStyle
                )
            }
            GestTheme(dark) {
                MainNavHost()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A link arriving while the activity exists comes here, with no savedInstanceState check.
        consumeOAuthIntent(intent)
    }

    private fun consumeOAuthIntent(intent: Intent?) {
        // Intents with no data URI, or with any action other than ACTION_VIEW, are ignored.
        val data = intent?.data ?: return
        if (intent.action != Intent.ACTION_VIEW) return
        OAuthCallbackBus.deliver(data.toString())
        // Clear it so a re-delivered intent (activity recreation) can't replay.
        intent.data = null
    }
}
