/*
 * Declares a serializable singleton with no fields, so it carries no data beyond its type.
 */
package it.selvitro.gest.ui.shell

import kotlinx.serialization.Serializable

@Serializable object HomeGraph
