/*
 * Holds one year's totals and turns them into booking filters.
 */
package it.selvitro.gest.ui.bookings

data class ConsuntivoPreset(
    val year: Int,
    val propertyId: String?,
    val channel: String?,
    val title: String,
    val total: Double,
    val bookings: Int,
    val nights: Int
) {
    /**
     * Spans the whole calendar year and passes the status "confirmed" as the last argument.
     */
    fun filters() = BookingFilters(
        "$year-01-01",
        "$year-12-31",
        propertyId,
        channel,
        "confirmed"
    )
}
