package it.selvitro.gest.ui.supplies

import it.selvitro.gest.data.model.SupplyItemDTO
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Shows at most one decimal, so 1234.5 reads "1.234,5".
 */
private val quantityFormat = DecimalFormat("#,##0.#", DecimalFormatSymbols(Locale.ITALY))

/** Capitalised category label. */
fun supplyCategoryLabel(category: String): String =
    when (category) {
        "prodotti" -> "Prodotti"
        "lavanderia" -> "Lavanderia"
        else -> category.replaceFirstChar { it.uppercase() }
    }

/**
 * Locale-robust quantity formatting: a single Italian DecimalFormat so e.g. 0.5 reads "0,5" on
 * every device. Whole numbers read without a decimal.
 */
fun supplyQuantityLabel(v: Double): String =
    if (v % 1.0 == 0.0 && v >= Long.MIN_VALUE.toDouble() && v <= Long.MAX_VALUE.toDouble())
        /**
         * Whole numbers skip grouping, so 1234.0 reads "1234". The range check keeps toLong from
         * saturating.
         */
        v.toLong().toString()
    else quantityFormat.format(v)

/** Parse a typed quantity (',' as decimal separator); null unless a finite non-negative number. */
fun supplyParseQuantity(text: String): Double? {
    // Only ',' is a decimal mark, so "1,5" parses but a grouped "1.234,5" becomes "1.234.5" and is
    // rejected.
    val s = text.trim().replace(" ", "").replace(',', '.')
    if (s.isEmpty()) return null
    val d = s.toDoubleOrNull() ?: return null
    return if (d >= 0.0 && !d.isInfinite() && !d.isNaN()) d else null
}

/** A stock line is low when a minimum is set and the quantity falls below it (strictly). */
fun isLowStock(item: SupplyItemDTO): Boolean {
    val min = item.minQuantity ?: return false
    // A quantity equal to the minimum is not low.
    return item.quantity < min
}

/** Secondary line of a supply card: "unità · min N" (both optional), null when empty. */
fun supplySecondaryLine(item: SupplyItemDTO): String? {
    val unit = item.unit?.trim()?.takeIf { it.isNotEmpty() }
    val min = item.minQuantity?.let { "min ${supplyQuantityLabel(it)}" }
    val parts = listOfNotNull(unit, min)
    return if (parts.isEmpty()) null else parts.joinToString(" · ")
}

/** A valid add: name set and quantity (and any filled min) parse as non-negative numbers. */
fun supplyCanSubmit(submitting: Boolean, name: String, quantityText: String, minText: String): Boolean {
    if (submitting) return false
    if (name.trim().isEmpty()) return false
    if (supplyParseQuantity(quantityText) == null) return false
    // A min holding only spaces is not empty but fails to parse, so it blocks submit.
    if (minText.isNotEmpty() && supplyParseQuantity(minText) == null) return false
    return true
}

/**
 * Context-sensitive footer for the add form: the red warning names the field that failed to
 * parse (quantity first, then min); otherwise a neutral hint about the low-stock highlight.
 */
fun supplyFormFooter(quantityText: String, minText: String): Pair<String, Boolean> =
    when {
        // An empty quantity shows the neutral hint even though submit stays disabled.
        quantityText.isNotEmpty() && supplyParseQuantity(quantityText) == null ->
            "Quantità non valida." to true
        minText.isNotEmpty() && supplyParseQuantity(minText) == null ->
            "Scorta minima non valida." to true
        else -> "Sotto la scorta minima la voce si evidenzia in rosso." to false
    }
