package it.selvitro.gest.ui.management

import it.selvitro.gest.ui.earnings.monthLabelIT

import java.util.Locale

/** Calendar month: the statement query parameter, the picker chip, and immutable navigation. */
data class YearMonth(val year: Int, val month: Int) {
    /** `YYYY-MM`, the period the endpoint filters on. */
    val param: String get() = "%04d-%02d".format(Locale.ROOT, year, month)
    val title: String get() = "${monthLabelIT(month)} $year"

    fun shift(delta: Int): YearMonth {
        // Months counted from year 0. For example, 2024-01 with delta -1 gives 24287, which maps
        // to year 2023 and month 11+1, December.
        val index = year * 12 + (month - 1) + delta
        return YearMonth(Math.floorDiv(index, 12), Math.floorMod(index, 12) + 1)
    }
}
