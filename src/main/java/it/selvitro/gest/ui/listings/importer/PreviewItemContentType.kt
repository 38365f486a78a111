/*
 * Adapts a per-field content type function to index-based lookup over a field list.
 */
package it.selvitro.gest.ui.listings.importer

private class PreviewItemContentType(
    private val contentType: (ImportField) -> Any,
    private val items: List<ImportField>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
