/*
 * Exception whose message is exposed as a non-null String property.
 */
package it.selvitro.gest.ui.channels.direct

class NativeLinkFailure(override val message: String) : Exception(message)
