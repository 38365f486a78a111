/*
 * Sets the status-bar icon tone after every successful recomposition, by finding the window of the
 * hosting Activity.
 */
package it.selvitro.core.design

import android.app.Activity
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/** Light ([light] = true) or dark status-bar icons while this composable is shown. */
@Composable
fun StatusBarIcons(light: Boolean) {
    val view = LocalView.current
    SideEffect {
        var context = view.context
        // Unwraps ContextWrapper layers until an Activity is found; if there is none, nothing
        // changes.
        while (context !is Activity && context is ContextWrapper) context = context.baseContext
        val window = (context as? Activity)?.window ?: return@SideEffect
        // The flag asks for dark icons, hence the negation.
        WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !light
    }
}
