/*
 * Helpers that turn earnings totals into Italian labels, year-over-year captions and chart bar
 * heights. chartMaxTotal supplies the divisor that barHeight scales each month against, and every
 * percentage goes through roundHalfAwayFromZero.
 */
package it.selvitro.gest.ui.earnings

import it.selvitro.gest.data.model.MonthlyEarningsDTO
import it.selvitro.gest.ui.components.formatPrice
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sign

/**
 * The tallest bar gets exactly this height, and the others scale linearly below it.
 */
const val CHART_PLOT_HEIGHT = 132f

private val monthNames = listOf(
    "Gennaio", "Febbraio", "Marzo", "Aprile", "Maggio", "Giugno",
    "Luglio", "Agosto", "Settembre", "Ottobre", "Novembre", "Dicembre",
)

private val monthAbbrs = listOf("GEN", "FEB", "MAR", "APR", "MAG", "GIU", "LUG", "AGO", "SET", "OTT", "NOV", "DIC")

/** Month number 1..12 to its Italian name, or a dash when out of range. */
fun monthLabelIT(m: Int): String = monthNames.getOrNull(m - 1) ?: "\u2014"

fun monthAbbrIT(m: Int): String = monthAbbrs.getOrNull(m - 1) ?: "\u2014"

/**
 * Ties round away from zero, so -2.5 gives -3 where half-up rounding would give -2.
 */
fun roundHalfAwayFromZero(x: Double): Int = (sign(x) * floor(abs(x) + 0.5)).toInt()

fun comparisonCaption(year: Int, total: Double, previous: Double?): Comparison? {
    if (previous == null) return null
    // With no prior income the change is undefined, so only a positive current total gets a note.
    if (previous <= 0.0) return if (total > 0.0) Comparison("Nel ${year - 1} non risultavano incassi.", ComparisonTone.Neutral) else null
    // Example: a total of 1150 against 1000 gives 15, shown as +15%.
    val pct: Int = roundHalfAwayFromZero(((total - previous) / previous) * 100)
    if (pct == 0) return Comparison("In linea con il ${year - 1} (${formatPrice(previous)}).", ComparisonTone.Neutral)
    return Comparison(
        "${if (pct > 0) "+" else "\u2212"}${abs(pct)}% sul ${year - 1} (${formatPrice(previous)})",
        if (pct > 0) ComparisonTone.Positive else ComparisonTone.Negative,
    )
}

/**
 * A non-positive divisor yields a dash instead of dividing.
 */
fun averageLabel(total: Double, divisor: Int): String = if (divisor > 0) formatPrice(total / divisor) else "\u2014"

/** Largest monthly total, never below 1 so it can be used as a divisor. */
fun chartMaxTotal(months: List<MonthlyEarningsDTO>): Double = max(1.0, months.maxOfOrNull { it.total } ?: 0.0)

/** Bar height in the chart; any positive total gets at least a visible sliver. */
fun barHeight(total: Double, maxTotal: Double): Float =
    if (total <= 0.0) 0f else max(3f, (CHART_PLOT_HEIGHT * total / maxTotal).toFloat())

/**
 * Returns null when no month earned anything; on ties the first month wins.
 */
fun bestMonth(months: List<MonthlyEarningsDTO>): MonthlyEarningsDTO? = months.filter { it.total > 0.0 }.maxByOrNull { it.total }

/**
 * Like percentLabel, but shows a dash instead of 0% when the year total is zero.
 */
fun shareLabel(total: Double, yearTotal: Double): String = if (yearTotal > 0.0) "${roundHalfAwayFromZero((total / yearTotal) * 100)}%" else "\u2014"

fun percentLabel(total: Double, yearTotal: Double): String = if (yearTotal > 0.0) "${roundHalfAwayFromZero((total / yearTotal) * 100)}%" else "0%"
