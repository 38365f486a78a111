package it.selvitro.gest.ui.listings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Lazy-scope item that renders the import-CTA hero card. */
@Composable
internal fun LazyItemScope.ImportHeroItem(
  showImport: MutableState<Boolean>,
) {
    // Only ever sets the flag to true; nothing here resets it to hide the import.
    Hero(onImport = { showImport.value = true })
}
