/*
 * Shows a themed confirmation dialog before logout. The caller decides when it is visible and
 * reacts through the two callbacks.
 */
package it.selvitro.gest.ui.shell

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import it.selvitro.gest.R
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

/**
 * When showMessage is false, the text slot is passed as null, so only the title and the two
 * buttons appear.
 */
@Composable
fun LogoutConfirmDialog(showMessage: Boolean, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    val c = GestTheme.colors

    // Both onDismissRequest and the Cancel button call onDismiss, so tapping outside the dialog or
    // pressing back acts the same as Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = c.surfaceRaised,
        title = { Text(stringResource(R.string.logout_confirm_title), color = c.textPrimary, style = GestType.headline) },
        text = if (showMessage) ({ Text(stringResource(R.string.logout_confirm_message), color = c.textSecondary, style = GestType.body) }) else null,
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(R.string.action_logout), color = GestTheme.colors.danger) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel), color = c.ink, style = GestType.bodyMedium) } })
}
