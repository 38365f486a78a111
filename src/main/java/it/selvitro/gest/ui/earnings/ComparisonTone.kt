/*
 * Direction of a year-over-year change, Neutral when there is none or it is undefined.
 */
package it.selvitro.gest.ui.earnings

enum class ComparisonTone { Neutral, Positive, Negative }
