package it.selvitro.stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.core.auth.SessionStore
import it.selvitro.gest.MainActivity
import it.selvitro.gest.data.GestConfig
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Stand-in for the Android device, run by the README's start command (`mvn -Pstart test`) under
 * Robolectric. It starts the stand-in servers, points the app at them through [GestConfig]'s
 * setting, and does only the host's part: create, start and resume MainActivity and idle its main
 * looper while the app's own calls complete. Then it writes what the screen shows:
 * target/screen.png (Robolectric's native graphics) and target/screen.txt (the visible texts).
 * With `-Dgest.account=email:password` the device starts with that account's saved session, as
 * a phone that signed in before would, so the app opens on its tabs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun launch() {
        val base = StubServers.start()
        System.setProperty(GestConfig.SERVER_PROPERTY, base)
        System.getProperty("gest.account")?.split(':', limit = 2)?.let { (email, password) ->
            val context = ApplicationProvider.getApplicationContext<Context>()
            runBlocking { GoTrueAuthStore(SessionStore(context), base, GestConfig.ANON_KEY).login(email, password) }
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        val views = WindowManagerGlobal.getInstance().windowViews
        val root = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        views.forEach { it.draw(canvas) }
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = views.flatMap(::composeRoots).flatMap { owner ->
            owner.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false).flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
            }
        }
        File("target/screen.txt").writeText(texts.filter { it.isNotBlank() }.joinToString("\n") + "\n")
        println("Screen written to target/screen.png and target/screen.txt (${texts.size} texts)")
        StubServers.stop()
    }

    /** Lets the app's network calls return and the main looper run what they posted. */
    private fun settle() {
        // Under Robolectric the main looper runs only when idled. This idles it forty times with
        // 100 ms sleeps in between, about four seconds in all, rather than running on as a
        // device's looper does. Whatever the app posts after that is missing from the written
        // screen.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }
}
