package it.selvitro.gest.ui.shell

import kotlinx.serialization.Serializable

/** Route key for the Bookings tab graph. */
@Serializable object BookingsGraph
