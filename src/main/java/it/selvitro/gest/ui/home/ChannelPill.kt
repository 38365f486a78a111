/*
 * Pairs a channel label's text with the PillTone used to show it.
 */
package it.selvitro.gest.ui.home

data class ChannelPill(
    val text: String,
    val tone: PillTone,
)
