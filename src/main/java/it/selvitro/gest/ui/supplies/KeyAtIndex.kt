/*
 * Turns a per-item key function into a lookup by index; an index outside the list throws.
 */
package it.selvitro.gest.ui.supplies

internal class KeyAtIndex(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override operator fun invoke(it: Int): Any {
        return key(items[it])
    }
}
