/*
 * Serializable singleton without fields, a separate type from the other singleton.
 */
package it.selvitro.gest.ui.shell

import kotlinx.serialization.Serializable

@Serializable
object MessagesRoot
