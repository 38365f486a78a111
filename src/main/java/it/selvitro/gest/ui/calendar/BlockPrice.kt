/*
 * Price modes for blocked dates, each with its pill label.
 */
package it.selvitro.gest.ui.calendar

enum class BlockPrice(val label: String) {
    Keep("Non toccare"),
    Set("Imposta"),
    Reset("Azzera"),
}
