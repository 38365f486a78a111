/*
 * Two slides, Numbers and Guest; private, so usable only inside this file.
 */
package it.selvitro.gest.ui.home

private enum class Slide { Numbers, Guest }
