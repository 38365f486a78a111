package it.selvitro.gest.ui.shell

import kotlinx.serialization.Serializable

/** Route key for the Calendar tab graph. */
@Serializable object CalendarGraph
