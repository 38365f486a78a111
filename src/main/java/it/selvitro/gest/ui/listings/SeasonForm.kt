package it.selvitro.gest.ui.listings

/** Editable form state of a season: name, price text and its periods. */
data class SeasonForm(
    val id: Long,
    val name: String,
    val priceText: String,
    val periods: List<SeasonPeriodForm>,
)
