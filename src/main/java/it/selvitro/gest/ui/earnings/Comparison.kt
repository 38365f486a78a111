/*
 * Holds a comparison caption and the tone that classifies its direction.
 */
package it.selvitro.gest.ui.earnings

data class Comparison(val text: String, val tone: ComparisonTone)
