/*
 * Three display states for a month bar on the home screen.
 */
package it.selvitro.gest.ui.home

enum class MonthBar { Selected, Future, Past }
