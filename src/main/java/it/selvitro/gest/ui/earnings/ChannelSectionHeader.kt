/*
 * Lazy-list item lambda that renders this section's title through Header.
 */
package it.selvitro.gest.ui.earnings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val channelSectionHeader: @Composable LazyItemScope.() -> Unit = { Header("Per canale") }
