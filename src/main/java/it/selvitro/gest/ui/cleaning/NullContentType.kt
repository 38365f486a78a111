/*
 * Content-type function that answers null for whatever item it receives.
 */
package it.selvitro.gest.ui.cleaning

class NullContentType : Function1<Any?, Unit?> {
    override operator fun invoke(it: Any?): Nothing? = null
}
