/*
 * Shows a tappable email icon for a guest address that passes a bare @ check, and hands that
 * address to sendEmail.
 */
package it.selvitro.gest.ui.today

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Email icon when mail contains an `@`. */
internal class DetailsCardEmailAction(
    private val mail: String?,
    private val context: Context,
) {
    @Composable
    operator fun invoke() {
        // A null address or one without @ hides the icon: "info" shows nothing, while "a@b" shows
        // it.
        if (mail != null && mail.contains("@")) {
            CircleIcon(Icons.Outlined.Email, "Email", onClick = remember(context, mail) { { sendEmail(context, mail) } })
        }
    }
}
