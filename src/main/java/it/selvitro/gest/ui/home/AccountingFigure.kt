/*
 * Holds one accounting value as display text plus a warn flag.
 */
package it.selvitro.gest.ui.home

data class AccountingFigure(
    val text: String,
    val warn: Boolean,
)
