package it.selvitro.gest.ui.listings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Lazy-scope item that renders the import-CTA hero card. */
internal class ImportHeroItem(
  private val showImport: MutableState<Boolean>,
) : @Composable LazyItemScope.() -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) {
    // Only ever sets the flag to true; nothing here resets it to hide the import.
    Hero(onOpenImport = { showImport.value = true })
  }
}
