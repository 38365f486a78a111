/*
 * A key function that returns null for every item passed in.
 */
package it.selvitro.gest.ui.supplies

internal object NoKeyFunction : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? = null
}
