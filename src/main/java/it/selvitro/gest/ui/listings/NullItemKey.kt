package it.selvitro.gest.ui.listings

/** Lambda that returns null for every item. */
internal object NullItemKey : (Any?) -> Any? {
  /**
   * Returns null for any item, including a null item; no key is derived.
   */
  override fun invoke(item: Any?): Any? = null
}
