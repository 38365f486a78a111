package it.selvitro.gest.ui.home

import it.selvitro.gest.data.model.ConversationRowDTO

/** Navigation callbacks passed down to the home modules. */
class HomeNav(
    val channels: () -> Unit,
    val earnings: () -> Unit,
    val accounting: (accountable: Boolean) -> Unit,
    val listings: () -> Unit,
    val listing: (propertyId: String) -> Unit,
    val calendar: () -> Unit,
    val messages: () -> Unit,
    val conversation: (thread: ConversationRowDTO, orgId: String) -> Unit,
    val reviews: () -> Unit,
    val bookings: () -> Unit,
    val organization: () -> Unit,
    val profile: () -> Unit,
    val today: () -> Unit,
    /** Opens a booking. */
    val booking: (bookingId: String) -> Unit,
    val cityTax: () -> Unit,
    val week: WeekNav,
)
