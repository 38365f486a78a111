/*
 * Adapts a per-field key function to index-based lookup over a field list.
 */
package it.selvitro.gest.ui.listings.importer

private class PreviewItemKey(private val key: (ImportField) -> Any, private val items: List<ImportField>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
