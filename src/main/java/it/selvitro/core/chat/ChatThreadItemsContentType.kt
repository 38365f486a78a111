/*
 * Turns a per-item contentType function into a lookup by index over items.
 */
package it.selvitro.core.chat

class ChatThreadItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
