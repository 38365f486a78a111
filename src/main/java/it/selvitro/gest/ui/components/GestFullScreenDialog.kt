/*
 * Shows caller content in a Compose Dialog whose platform window is forced edge-to-edge. After
 * every successful composition, a side effect sizes the window to the maximum window bounds, or to
 * MATCH_PARENT before API 30. It also pins the window to the top-start corner, removes dim,
 * padding and background, and picks status-bar icon contrast from the theme. A layout-change
 * listener, installed once per decor view, puts the size back whenever the window attributes drift
 * from it.
 */
package it.selvitro.gest.ui.components

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
import android.view.WindowManager
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import it.selvitro.gest.R
import it.selvitro.gest.ui.theme.GestTheme

// Marks a dialog window whose layout-change listener is already installed.
private val LAYOUT_LISTENER_TAG = R.id.gest_dialog_full_size

/**
 * Full-screen system [Dialog], edge-to-edge: the window is sized to the maximum window
 * bounds, `decorFitsSystemWindows = false`, transparent background and no dim.
 *
 * The page background must be drawn by the caller inside [content] to reach under the
 * transparent system bars.
 */
@Composable
fun GestFullScreenDialog(
    onDismiss: () -> Unit,
    dismissOnBackPress: Boolean = true,
    content: @Composable () -> Unit,
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = dismissOnBackPress,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        val view = LocalView.current
        val dark = GestTheme.colors.isDark

        // Transparent system bars, edge-to-edge.
        SideEffect {
            // The window comes from the content view's parent; when that parent is not a
            // DialogWindowProvider, no window setting is applied.
            val window = (view.parent as? DialogWindowProvider)?.window
            if (window != null) {
                val metrics = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    window.windowManager.maximumWindowMetrics.bounds
                } else {
                    null
                }
                // Below API 30 metrics is null, so both sides fall back to MATCH_PARENT.
                val targetWidth = metrics?.width() ?: WindowManager.LayoutParams.MATCH_PARENT
                val targetHeight = metrics?.height() ?: WindowManager.LayoutParams.MATCH_PARENT
                window.setLayout(targetWidth, targetHeight)

                // The view tag stops repeated SideEffect runs from stacking listeners, so the
                // listener keeps the target size computed on the run that installed it.
                if (window.decorView.getTag(LAYOUT_LISTENER_TAG) == null) {
                    window.decorView.setTag(LAYOUT_LISTENER_TAG, true)
                    // The listener calls setLayout only when the attributes differ from the
                    // target, so a layout pass that already has the right size does not set it
                    // again.
                    window.decorView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                        if (window.attributes.width != targetWidth || window.attributes.height != targetHeight) {
                            window.setLayout(targetWidth, targetHeight)
                        }
                    }
                }

                window.setGravity(Gravity.TOP or Gravity.START)
                @Suppress("DEPRECATION")
                window.addFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // The modified attributes must be assigned back to the window for the cutout
                    // mode to take effect.
                    val attrs = window.attributes
                    attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    window.attributes = attrs
                }
                window.setDimAmount(0f)
                window.decorView.setPadding(0, 0, 0, 0)
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                WindowCompat.setDecorFitsSystemWindows(window, false)
                // Dark icons, meaning light status bars, are requested only when the theme is not
                // dark.
                WindowCompat.getInsetsController(window, view).setAppearanceLightStatusBars(!dark)
            }
        }

        // Test tags inside the dialog are not exposed as resource ids.
        Box(
            modifier = Modifier
                .semantics { testTagsAsResourceId = false },
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}
