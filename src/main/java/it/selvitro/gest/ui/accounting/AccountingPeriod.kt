package it.selvitro.gest.ui.accounting

import it.selvitro.gest.ui.home.todayRome
import java.time.LocalDate

/** I tre periodi del selettore: Questo mese / Mese scorso / Anno. */
enum class AccountingPeriod(val title: String) {
    ThisMonth("Questo mese"),
    LastMonth("Mese scorso"),
    Year("Anno"),
    ;

    fun range(today: LocalDate = todayRome()): Pair<String, String> = when (this) {
        ThisMonth -> {
            val f = today.withDayOfMonth(1)
            // The last day is the next month's first minus one day, so February 2024 ends on
            // 2024-02-29.
            f.toString() to f.plusMonths(1).minusDays(1).toString()
        }
        LastMonth -> {
            val f = today.withDayOfMonth(1)
            // In January this spans December of the previous year.
            f.minusMonths(1).toString() to f.minusDays(1).toString()
        }
        Year -> "${today.year}-01-01" to "${today.year}-12-31"
    }

    /** Mese e anno per i due periodi mensili, "Anno <anno>" per l'anno corrente. */
    fun label(today: LocalDate = todayRome()): String = when (this) {
        Year -> "Anno ${today.year}"
        else -> monthYearLabel(range(today).first)
    }
}
