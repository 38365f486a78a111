/*
 * Immutable data class bundling three strings, from, to and checkoutTo, with value equality.
 */
package it.selvitro.gest.ui.cleaning

data class CleaningWindows(
  val from: String,
  val to: String,
  val checkoutTo: String,
)
