package it.selvitro.gest.ui.shell

import kotlinx.serialization.Serializable

/** Calendar tab day view; date carried as a string. */
@Serializable data class CalendarDay(val date: String)
