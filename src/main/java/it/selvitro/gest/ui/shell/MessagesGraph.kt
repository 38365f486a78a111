/*
 * Serializable singleton with no fields, so every serialized form is identical.
 */
package it.selvitro.gest.ui.shell

import kotlinx.serialization.Serializable

@Serializable
object MessagesGraph
