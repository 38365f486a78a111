/*
 * Four fixed pill tones: Info, Error, Pending and Ok, carrying no data.
 */
package it.selvitro.gest.ui.home

enum class PillTone { Info, Error, Pending, Ok }
