/*
 * Turns a key function of index and item into one of index only by looking up the item.
 */
package it.selvitro.gest.ui.bookings

private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : kotlin.Function1<kotlin.Int, kotlin.Any> {

    override fun invoke(i: Int): Any {
        // Throws IndexOutOfBoundsException when i lies outside items.
        return key.invoke(i, items[i])
    }
}
