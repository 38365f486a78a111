/*
 * Runs a one-time version check inside a composable and, once a newer build is reported, draws an
 * amber row with a status line and an action button. Three remembered values drive every redraw:
 * the found version info, a downloading flag and an error flag. A tap sets the flags before it
 * calls the installer, and the installer's callbacks set them again, so the row always shows the
 * latest download outcome.
 */
package it.selvitro.gest.update

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import it.selvitro.gest.BuildConfig
import it.selvitro.gest.data.GestConfig
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

/**
 * Shows a banner when a newer Android build is available. Fetches the manifest itself and
 * renders nothing until the check reports an update; tapping it starts the download (with
 * progress) through [UpdateInstaller].
 */
@Composable
fun UpdateBanner() {
    val colors = GestTheme.colors
    val context = LocalContext.current
    // Stays null until the check assigns a result, and while it is null the function renders
    // nothing.
    var info by remember { mutableStateOf<UpdateCheck.AppVersionInfo?>(null) }
    var downloading by remember { mutableStateOf(false) }
    // Only the installer's error callback sets this, and the next tap clears it, so the failure
    // message stays until the user retries.
    var error by remember { mutableStateOf(false) }

    // Because the key is the constant Unit, the check runs once when the banner enters composition
    // and is not repeated on recomposition.
    LaunchedEffect(Unit) {
        info = UpdateCheck.check(BuildConfig.VERSION_CODE, GestConfig.updateJsonUrl)
    }

    // The early return keeps the banner out of the layout. The non-null local also serves the
    // click lambda, since a delegated var cannot be smart-cast.
    val found = info ?: return
    val amber = GestColor.statusPending

    // The first padding acts as an outer margin. The padding after clip, background and border
    // insets the content inside the tinted rounded frame.
    Row(
        modifier = Modifier
            .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.sm)
            .fillMaxWidth()
            .clip(RoundedCornerShape(GestRadius.lg))
            .background(amber.copy(alpha = 0.12f))
            .border(GestBorder.hairline, amber.copy(alpha = 0.45f), RoundedCornerShape(GestRadius.lg))
            .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.md)
            .testTag("gest-update-banner"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
    ) {
        Icon(
            imageVector = Icons.Outlined.SystemUpdate,
            contentDescription = null,
            tint = amber,
            modifier = Modifier.size(18.dp),
        )
        // The weight takes the width left over by the icon and button, so long text shrinks here
        // and not in the button.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Aggiornamento disponibile",
                style = GestType.footnoteMedium,
                color = colors.textPrimary,
            )
            // Error is checked before downloading. After a failure (downloading false, error true)
            // the retry prompt shows. During a retry, error has already been cleared, so the text
            // names the version being fetched.
            Text(
                text = when {
                    error -> "Download non riuscito. Riprova."
                    downloading -> "Scarico la versione ${found.versionName}…"
                    else -> "Versione ${found.versionName} pronta per il download."
                },
                style = GestType.caption,
                color = colors.textSecondary,
            )
        }
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(GestRadius.md))
                .background(colors.navy)
                .clickable(enabled = !downloading) {
                    // Error is cleared and downloading is set before start. This disables the
                    // click at once, so repeated taps cannot launch a second download.
                    error = false
                    downloading = true
                    UpdateInstaller.start(
                        context,
                        found,
                        onDone = { downloading = false },
                        onError = { downloading = false; error = true },
                    )
                }
                .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.sm)
                .testTag("gest-update-button"),
            contentAlignment = Alignment.Center,
        ) {
            // While downloading is true, a spinner replaces the label, matching the period in
            // which the click is disabled.
            if (downloading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    strokeWidth = 2.dp,
                    color = GestColor.textOnNavy,
                )
            } else {
                Text("Aggiorna", style = GestType.footnoteMedium, color = GestColor.textOnNavy)
            }
        }
    }
}
