/*
 * Declares a field-less serializable singleton whose only information is its type.
 */
package it.selvitro.gest.ui.shell

import kotlinx.serialization.Serializable

@Serializable object HomeListings
