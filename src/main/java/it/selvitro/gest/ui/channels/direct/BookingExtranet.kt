package it.selvitro.gest.ui.channels.direct

object BookingExtranet {
    /** URL dell'extranet Booking. id vuoto o non numerico → login extranet generale. */
    fun url(hotelId: String): String {
        // Inner spaces are dropped too, so " 12 34 " becomes "1234".
        val id = hotelId.filterNot { it.isWhitespace() }
        // Only ASCII digits reach the query.
        return if (id.isNotEmpty() && id.all { it in '0'..'9' })
            "https://admin.booking.com/hotel/hoteladmin/extranet_ng/manage/channel-manager/widget.html?hotel_id=$id&lang=it"
        else
            "https://account.booking.com/"
    }
}
