package it.selvitro.gest.ui.listings

import it.selvitro.gest.data.model.PropertyDTO

/** Maps an index to the key of the item at that position. */
internal class ItemKeyLambda(
  private val key: (PropertyDTO) -> Any?,
  private val items: List<PropertyDTO>,
) : (Int) -> Any? {
  /**
   * Index must lie within items, or the list lookup throws for that index.
   */
  override fun invoke(index: Int): Any? = key(items[index])
}
