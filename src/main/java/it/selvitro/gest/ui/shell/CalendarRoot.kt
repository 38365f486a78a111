package it.selvitro.gest.ui.shell

import kotlinx.serialization.Serializable

/** Calendar tab root. */
@Serializable object CalendarRoot
