package it.selvitro.gest.ui.accounting

import androidx.compose.ui.graphics.Color
import it.selvitro.gest.data.model.AccountingRuleDTO
import it.selvitro.gest.data.model.AccountingTotalsDTO
import it.selvitro.gest.ui.components.formatPrice
import it.selvitro.gest.ui.earnings.monthLabelIT
import it.selvitro.gest.ui.earnings.roundHalfAwayFromZero
import it.selvitro.gest.ui.theme.GestColor
import java.time.LocalDate
import java.util.Locale

internal val missingOrder = listOf(
    "importo",
    "commissione canale",
    "IVA commissione",
    "ritenuta",
    "gestione",
    "pulizia",
    "tassa di soggiorno",
)
internal val settingsChannels = listOf("airbnb", "booking", "vrbo", "holidu", "expedia", "other")

/** Mese e anno di una data ISO; se la data non è leggibile restituisce la stringa com'è. */
internal fun monthYearLabel(iso: String): String {
    val date = runCatching { LocalDate.parse(iso) }.getOrNull() ?: return iso
    return "${monthLabelIT(date.monthValue)} ${date.year}"
}

/**
 * The count for "importo" also shows the box, but missingLine leaves it out, so the box can appear
 * with an empty line.
 */
internal fun missingBoxVisible(t: AccountingTotalsDTO): Boolean =
    missingOrder.any { (t.missing[it] ?: 0) > 0 } || t.lordoExcluded > 0.0

/** Testo di quello che manca, con i conteggi, escluso l'importo. */
internal fun missingLine(t: AccountingTotalsDTO): String = missingOrder
    .filter { it != "importo" && (t.missing[it] ?: 0) > 0 }
    .joinToString(" · ") { "$it (${t.missing[it]})" }

/** Netto dell'immobile, mostrato solo se c'è almeno un dato completo. */
internal fun propertyNetFigure(t: AccountingTotalsDTO): String = when {
    // Complete data with a null net still shows a dash.
    t.complete > 0 -> t.net?.let(::formatPrice) ?: "—"
    else -> "da completare"
}

/** Lordo contabile; senza dati completi mostra il lordo escluso, se c'è. */
internal fun propertyLordoFigure(t: AccountingTotalsDTO): String = when {
    t.complete > 0 -> formatPrice(t.lordo)
    t.lordoExcluded > 0.0 -> formatPrice(t.lordoExcluded)
    else -> "—"
}

internal fun accountingChannelName(ch: String): String = when (ch) {
    "airbnb" -> "Airbnb"
    "booking" -> "Booking.com"
    "vrbo" -> "Vrbo"
    "holidu" -> "Holidu"
    "expedia" -> "Expedia"
    "direct" -> "Diretto"
    else -> "Altro"
}

/**
 * "expedia" has its own name but no colour of its own, so it gets channelOther.
 */
internal fun accountingChannelColor(ch: String): Color = when (ch) {
    "airbnb" -> GestColor.channelAirbnb
    "booking" -> GestColor.channelBooking
    "vrbo" -> GestColor.channelVrbo
    "holidu" -> GestColor.channelHolidu
    "direct" -> GestColor.channelDirect
    else -> GestColor.channelOther
}

/**
 * Locale.ROOT guarantees a dot to swap for the comma, so 4.0 becomes "4,0 notti".
 */
internal fun avgStayNote(avg: Double): String =
    "soggiorno medio ${"%.1f".format(Locale.ROOT, avg).replace('.', ',')} notti"

/**
 * A share of 0.125 becomes 12.5 before rounding.
 */
internal fun percentOf(share: Double): Int = roundHalfAwayFromZero(share * 100)

/** Testo del campo: 18.0 -> "18", 18.5 -> "18,5" (virgola italiana). */
internal fun settingsFieldText(v: Double?): String = when {
    v == null -> ""
    // Whole values drop the ".0", so 18.0 becomes "18". A NaN input falls to the else branch.
    v % 1.0 == 0.0 -> v.toLong().toString()
    else -> v.toString().replace('.', ',')
}

/** Accetta virgola o punto come separatore decimale. */
internal fun String.parseSettingsNumber(): Double? =
    trim().replace(',', '.').takeIf { it.isNotEmpty() }?.toDoubleOrNull()

/**
 * Truncates toward zero, so "2,9" gives 2.
 */
internal fun String.parseSettingsInt(): Int? = parseSettingsNumber()?.toInt()

/** Le forms che diventano regole da salvare: i canali vuoti senza regola preesistente
 *  vengono saltati, mentre una regola esistente viene sovrascritta anche se il form è vuoto. */
internal fun rulesToSave(
    forms: Map<String, RuleForm>,
    existing: List<AccountingRuleDTO>,
): List<AccountingRuleDTO> = settingsChannels.mapNotNull { ch ->
    val f = forms[ch] ?: return@mapNotNull null
    // Channels outside settingsChannels (e.g. "direct") are never saved. An empty form for a
    // channel that already has a rule is still saved, overwriting the stored values.
    if (f.isEmpty && existing.none { it.channel == ch }) null else f.toRule(ch)
}
