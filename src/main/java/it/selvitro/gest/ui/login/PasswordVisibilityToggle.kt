/*
 * Draws a 28 dp tappable box holding an 18 dp eye icon, and each tap flips the caller-owned
 * showPassword state. Any composable that reads the same state recomposes when it flips. Here the
 * state is only read to pick the icon and the spoken label.
 */
package it.selvitro.gest.ui.login

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

import it.selvitro.gest.R
import it.selvitro.gest.ui.theme.GestColors

/**
 * Eye icon that toggles whether the password field shows its text.
 */
internal class PasswordVisibilityToggle(
    private val showPassword: MutableState<Boolean>,
    private val colors: GestColors,
) {
    @Composable
    operator fun invoke() {
        // Reading the state once keeps the icon and the label in step for each composition.
        val isVisible = showPassword.value
        // The label names what a tap will do: "hide" while the text is visible, "show" while it is
        // hidden.
        val toggleLabel = stringResource(
            if (isVisible) R.string.login_hide_password else R.string.login_show_password,
        )
        // remember keeps one source across recompositions, and passing it with a null indication
        // removes the ripple.
        val interactionSource = remember { MutableInteractionSource() }

        // clearAndSetSemantics merges the box into one accessibility node carrying only
        // toggleLabel, and the test tag lets UI tests find it.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = { showPassword.value = !showPassword.value },
                )
                .testTag("login-password-eye")
                .clearAndSetSemantics { contentDescription = toggleLabel },
            contentAlignment = Alignment.Center,
        ) {
            // Like the label, the icon shows the action: VisibilityOff while the text is visible.
            Icon(
                imageVector = if (isVisible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                contentDescription = null, // the enclosing box carries the description
                modifier = Modifier.size(18.dp),
                tint = colors.textSecondary,
            )
        }
    }
}
