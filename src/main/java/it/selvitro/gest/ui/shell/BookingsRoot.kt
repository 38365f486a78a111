package it.selvitro.gest.ui.shell

import kotlinx.serialization.Serializable

/** Bookings tab root. */
@Serializable object BookingsRoot
