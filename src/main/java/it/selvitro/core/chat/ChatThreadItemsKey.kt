/*
 * Maps an index to key(items[index]). An out-of-range index throws from the list lookup.
 */
package it.selvitro.core.chat

class ChatThreadItemsKey(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
