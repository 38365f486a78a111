/*
 * Wraps OtaUnavailableStrip as a lazy list item, passing reason through unchanged.
 */
package it.selvitro.gest.ui.messages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.OtaUnavailableItem(reason: String) {
    OtaUnavailableStrip(reason = reason)
}
