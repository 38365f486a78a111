/*
 * Holds the state of a property-listing form as one immutable value. Prices, fees, tax and
 * discounts stay as text strings, while counts and stay lengths are Ints. Seasons, highlights and
 * sleeping rows are nested form lists.
 */
package it.selvitro.gest.ui.listings

/**
 * As a data class, it gets copy() for edits and field-by-field equality that includes the lists
 * and the set.
 */
data class ListingForm(
    val title: String,
    val description: String,
    val amenitiesText: String,
    val guests: Int,
    val bedrooms: Int,
    val beds: Int,
    val bathrooms: Int,
    val pricePerNightText: String,
    val cleaningFeeText: String,
    val touristTaxText: String,
    val extraGuestFeeText: String,
    val extraGuestThreshold: Int,
    val securityDepositText: String,
    val lateCheckinFeeText: String,
    val weeklyDiscountText: String,
    val monthlyDiscountText: String,
    val minStay: Int,
    val hasMaxStay: Boolean,
    val maxStay: Int,
    val houseRules: String,
    val checkInStart: String,
    val checkInEnd: String,
    val checkOut: String,
    val cancellationPolicy: String,
    val bookingMode: String,
    val seasons: List<SeasonForm>,
    val highlights: List<HighlightForm>,
    val safetySelected: Set<String>,
    val extraSafetyOptions: List<String>,
    val sleepingRows: List<SleepingRowForm>,
    val typeValue: String,
    val addressStreet: String,
    val addressCity: String,
    val addressZip: String,
    val addressProvince: String,
    val cinCode: String,
)
