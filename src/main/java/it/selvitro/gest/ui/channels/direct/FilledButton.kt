/*
 * Draws a full-width primary button that carries a test tag, so UI tests can find it by tag.
 */
package it.selvitro.gest.ui.channels.direct

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import it.selvitro.gest.ui.components.GestPrimaryButton
import it.selvitro.gest.ui.components.GestPrimaryButtonLabel

/** Full-width filled action with [label]; [tag] is its test tag. */
@Composable
fun FilledButton(label: String, tag: String, onClick: () -> Unit) {
    // The tag sits on the button itself, so a test that clicks the tagged node triggers onClick.
    GestPrimaryButton(onClick = onClick, modifier = Modifier.testTag(tag)) { GestPrimaryButtonLabel(label) }
}
