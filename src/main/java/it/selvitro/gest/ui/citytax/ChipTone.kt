/*
 * Tones for city-tax status chips; statusChip picks one per property.
 */
package it.selvitro.gest.ui.citytax

/**
 * Precedence in statusChip: Paid, Sent, Empty (no rows), Unset (no rate), else ToSend.
 */
enum class ChipTone { Paid, Sent, Empty, Unset, ToSend }
