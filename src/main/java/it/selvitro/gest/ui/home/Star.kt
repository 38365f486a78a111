/*
 * Three fill states a star can show: full, half or empty.
 */
package it.selvitro.gest.ui.home

enum class Star { Full, Half, Empty }
