/*
 * Turns a per-item content type function into a lookup by index over the given list.
 */
package it.selvitro.gest.ui.supplies

internal class ContentTypeAtIndex(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(it: Int): Any? {
        return contentType.invoke(items[it])
    }
}
