/*
 * Holds one composable lambda in a shared object field, so every caller reuses the same instance.
 * The lambda draws the logout-confirm string resource in the cancelled-status color and semibold
 * body style.
 */
package it.selvitro.gest.ui.shell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import it.selvitro.gest.R
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestType

/**
 * Label of the confirm button in [LogoutConfirmDialog].
 */
object ComposableSingletonsLogoutConfirmDialogKt {
  /**
   * The RowScope receiver lets this lambda fill row-scoped content slots, such as a Material3
   * button's content.
   */
  internal val confirmLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.logout_confirm),
      color = GestColor.statusCancelled,
      style = GestType.bodySemibold
    )
  }
}
