/*
 * Hides the given bottom sheet and suspends until it is hidden, keeping the experimental-API
 * opt-in in one place.
 */
package it.selvitro.gest.ui.listings

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun hideSheet(state: SheetState) = state.hide()
