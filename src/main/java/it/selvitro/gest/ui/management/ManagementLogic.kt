package it.selvitro.gest.ui.management

import it.selvitro.gest.data.model.ManagementConfigDTO
import it.selvitro.gest.data.model.MonthlyStatementDTO
import it.selvitro.gest.data.model.PropertyDTO
import it.selvitro.gest.data.model.PropertyStatementConfigDTO
import it.selvitro.gest.data.model.StatementRowDTO
import it.selvitro.gest.data.model.StatementTotalsDTO
import it.selvitro.gest.ui.components.formatPrice
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** Vero se almeno uno dei parametri di gestione è impostato. */
internal fun ManagementConfigDTO.isConfigured(): Boolean =
    listOf(
        commissionPercent,
        commissionBase,
        channelFeePercent,
        taxWithholdingPercent,
        cityTaxAdultNight,
    ).any { it != null }

/**
 * A missing amount shows "—", never zero.
 */
internal fun mgmtMoneyText(v: Double?): String = v?.let { formatPrice(it) } ?: "—"

/** Formattazione decimale stabile per precompilare il campo modificabile. */
private fun fieldFormat(): DecimalFormat =
    DecimalFormat("0.##", DecimalFormatSymbols(Locale.ITALY)).apply { isGroupingUsed = false }

/** Valore grezzo per precompilare un campo di input (vuoto se assente). */
internal fun Double?.mgmtFieldText(): String = this?.let { fieldFormat().format(it) } ?: ""

internal fun mgmtPercentText(v: Double?): String =
    v?.let { "${fieldFormat().format(it)}%" } ?: "—"

/** Riga di riepilogo della commissione: percentuale + base applicabile. */
internal fun commissionText(c: ManagementConfigDTO): String {
    val pct = c.commissionPercent ?: return "—"
    // Any other base, null included, leaves the percentage alone.
    val base = when (c.commissionBase) {
        "lordo" -> " sul lordo"
        "netto" -> " sul netto"
        else -> ""
    }
    return "${mgmtPercentText(pct)}$base"
}

internal fun cityTaxRateText(v: Double?): String =
    v?.let { "${formatPrice(it)} / adulto · notte" } ?: "—"

/**
 * Parse di un campo decimale in formato italiano (virgola o punto): vuoto → [DecimalField.Empty],
 * non numerico, non finito o negativo → [DecimalField.Invalid].
 */
internal fun parseDecimal(text: String): DecimalField {
    // Spaces are dropped and a comma becomes a dot, so "1 234,5" gives 1234.5. "1.234,5" becomes
    // "1.234.5" and is Invalid.
    val normalized = text.trim().replace(" ", "").replace(',', '.')
    if (normalized.isEmpty()) return DecimalField.Empty
    val value = normalized.toDoubleOrNull() ?: return DecimalField.Invalid
    return if (value.isFinite() && value >= 0) DecimalField.Value(value) else DecimalField.Invalid
}

/** Il valore salvato: `null` sia per "vuoto" sia per "non valido". */
internal fun DecimalField.valueOrNull(): Double? = (this as? DecimalField.Value)?.v

/** Il valore in primo piano: quota proprietario se i parametri ci sono, altrimenti
 *  lordo incassato, altrimenti stato esplicito. */
internal fun heroFigure(t: StatementTotalsDTO): Pair<String, String> = when {
    // Zero bookings is checked first and wins even when totals are present.
    t.bookings == 0 ->
        "—" to "Nessuna prenotazione con check-in nel mese"
    t.quotaHost != null ->
        formatPrice(t.quotaHost) to "Quota proprietario del mese"
    t.lordo != null ->
        formatPrice(t.lordo) to "Lordo del mese: parametri di gestione da impostare"
    else ->
        "—" to "Importi non disponibili sulle prenotazioni del mese"
}

internal fun selectedPropertyTitle(
    selected: String?,
    properties: List<PropertyDTO>,
    statement: MonthlyStatementDTO?,
): String {
    if (selected == null) return "Tutte le strutture"
    // A property found with a null title falls through to the statement configs.
    properties.firstOrNull { it.id == selected }?.title?.let { return it }
    statement?.configs?.firstOrNull { it.propertyId == selected }?.let { return it.propertyTitle }
    return "Struttura"
}

/**
 * False for no rows or rows from a single property.
 */
internal fun showsPropertyOnRows(rows: List<StatementRowDTO>): Boolean =
    rows.map { it.propertyId }.distinct().size > 1

/** Tariffa city tax del rendiconto quando c'è una sola struttura, altrimenti `null`. */
internal fun singleCityTaxRate(configs: List<PropertyStatementConfigDTO>): Double? =
    if (configs.size == 1) configs[0].config.cityTaxAdultNight else null

internal fun cityTaxCaption(
    totals: StatementTotalsDTO,
    configs: List<PropertyStatementConfigDTO>,
): String = when {
    totals.cityTax == null -> "Tariffa non impostata: imposta la city tax nei parametri di gestione."
    // Shows the rate only with exactly one config and a rate set. Several configs or a null rate
    // fall back to the generic line.
    singleCityTaxRate(configs) != null ->
        "Pernottamenti-adulto × ${formatPrice(singleCityTaxRate(configs)!!)} a notte · " +
            "interamente al proprietario"
    else -> "Pernottamenti-adulto × tariffa per struttura · interamente al proprietario"
}

/**
 * Only 1 takes the singular, so 0 reads "0 strutture".
 */
internal fun unconfiguredInviteTitle(n: Int): String =
    if (n == 1) "Una struttura è senza parametri" else "$n strutture sono senza parametri"
