/*
 * Shows the month's management commission as a card and provides the sheet where the property's
 * management parameters are edited. The card uses the statement totals and falls back to a hint
 * when no commission could be computed. The sheet keeps one remembered text state per field,
 * parses the four numeric fields on every recomposition and allows saving only while none is
 * invalid and no save is running. Saving passes the parsed values, in a fixed order, and the
 * chosen base to the view model. The sheet closes only when that save succeeds; otherwise the
 * model's error message is shown at the bottom.
 */
package it.selvitro.gest.ui.management

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.Percent
import androidx.compose.material.icons.outlined.SouthEast
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import it.selvitro.gest.data.model.MonthlyStatementDTO
import it.selvitro.gest.data.model.PropertyStatementConfigDTO
import it.selvitro.gest.ui.components.GestFitText
import it.selvitro.gest.ui.components.GestFormError
import it.selvitro.gest.ui.components.GestFormFooter
import it.selvitro.gest.ui.components.GestFormHeader
import it.selvitro.gest.ui.components.GestFormSection
import it.selvitro.gest.ui.components.GestFormSheet
import it.selvitro.gest.ui.components.GestKickerLabel
import it.selvitro.gest.ui.components.bookingsWord
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import kotlinx.coroutines.launch

/**
 * Shows the month's SelviTro commission from the statement totals, or an explanation when it could
 * not be computed.
 */
@Composable
internal fun SelvitroCard(dto: MonthlyStatementDTO) {
    val colors = GestTheme.colors
    val totals = dto.totals
    NavyCard(padding = GestSpacing.lg) {
        GestKickerLabel(text = "Competenze SelviTro del mese")
        GestFitText(
            text = mgmtMoneyText(totals.commissione),
            style = GestType.heroText.copy(fontSize = 30.sp),
            color = Color.White,
            minScale = 0.5f,
        )
        // The note depends on whether a commission exists: with a value and 3 bookings it reads
        // "su 3 " followed by bookingsWord(); with null it asks for the percentage and base to be
        // set.
        val nota = if (totals.commissione != null) {
            "Totale commissioni di gestione su ${totals.bookings} ${totals.bookings.bookingsWord()}."
        } else {
            "Commissione non calcolabile: imposta percentuale e base nei parametri di gestione."
        }
        Text(nota, color = colors.textOnNavyMuted, style = GestType.footnote)
    }
}

/**
 * Foglio per modificare i parametri di gestione della proprietà.
 */
@Composable
private fun ConfigSheet(
    model: ManagementViewModel,
    dto: PropertyStatementConfigDTO,
    onDismiss: () -> Unit,
) {
    val colors = GestTheme.colors
    // remember has no key, so each field takes its text from dto only when the sheet first enters
    // composition, and a later dto does not overwrite the user's edits.
    val commissione = remember { mutableStateOf(dto.config.commissionPercent.mgmtFieldText()) }
    // When no base is stored, the sheet starts on "netto".
    val base = remember { mutableStateOf(dto.config.commissionBase ?: "netto") }
    val canale = remember { mutableStateOf(dto.config.channelFeePercent.mgmtFieldText()) }
    val ritenuta = remember { mutableStateOf(dto.config.taxWithholdingPercent.mgmtFieldText()) }
    val cityTax = remember { mutableStateOf(dto.config.cityTaxAdultNight.mgmtFieldText()) }
    // This stays true while saveConfig runs; it disables Save and shows the saving state, so one
    // tap cannot start a second request.
    val isSubmitting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // All'apertura del foglio azzera l'errore di salvataggio residuo.
    LaunchedEffect(Unit) { model.clearSaveError() }

    // Commissione, costo canale, ritenuta e city tax, in quest'ordine.
    val fields = listOf(
        commissione.value,
        canale.value,
        ritenuta.value,
        cityTax.value,
    ).map { parseDecimal(it) }
    // Only the Invalid outcome blocks saving, so any other parse result, including the empty field
    // the footer calls "not set", reaches saveConfig.
    val hasInvalid = fields.any { it == DecimalField.Invalid }

    // The flag is set before the coroutine starts, so Save is disabled at once. It is cleared
    // whether or not the save succeeds. On failure the sheet stays open so the user can correct
    // the values and retry.
    fun save() {
        isSubmitting.value = true
        scope.launch {
            // fields keeps the order commission, channel, withholding, city tax, and saveConfig
            // receives the list in that order.
            val ok = model.saveConfig(dto, fields, base.value)
            isSubmitting.value = false
            if (ok) onDismiss()
        }
    }

    // Save is enabled only when no request is in flight and every field parses.
    GestFormSheet(
        title = "Parametri di gestione",
        saveLabel = "Salva",
        canSave = !isSubmitting.value && !hasInvalid,
        isSaving = isSubmitting.value,
        onDismiss = onDismiss,
        onSave = ::save,
        saveTestTag = "management-save",
        propertyTitle = dto.propertyTitle,
    ) {
        GestFormHeader("Commissione di gestione", Icons.Outlined.Percent)
        GestFormSection {
            NumericField(
                label = "Commissione di gestione",
                value = commissione.value,
                onValueChange = { commissione.value = it },
                icon = Icons.Outlined.Percent,
                isError = parseDecimal(commissione.value) is DecimalField.Invalid,
                suffix = "%",
                placeholder = "es. 20",
            )
            // Base della commissione: netto o lordo.
            SegmentedRow(
                title = "Calcolata su",
                items = MgmtCommissionBase.ALL,
                selected = base.value,
                onSelect = { base.value = it },
                labelOf = { if (it == MgmtCommissionBase.NETTO) "Netto" else "Lordo" },
            )
        }
        // The indices follow the order of fields: 0 is the commission, 1 the channel fee, 2 the
        // withholding and 3 the city tax. Reordering that list means updating these checks too.
        if (fields[0] == DecimalField.Invalid) {
            GestFormFooter("Percentuale non valida.", color = GestColor.statusCancelled)
        }
        GestFormFooter(
            "Il netto è il lordo meno le detrazioni di canale. " +
                "Campo vuoto = commissione non impostata.",
        )
        GestFormHeader("Detrazioni sul lordo", Icons.Outlined.SouthEast)
        GestFormSection {
            NumericField(
                label = "Costo servizio canale",
                value = canale.value,
                onValueChange = { canale.value = it },
                icon = Icons.Outlined.SouthEast,
                isError = parseDecimal(canale.value) is DecimalField.Invalid,
                suffix = "%",
                placeholder = "es. 3,66",
            )
            NumericField(
                label = "Ritenuta fiscale",
                value = ritenuta.value,
                onValueChange = { ritenuta.value = it },
                icon = Icons.Outlined.SouthEast,
                isError = parseDecimal(ritenuta.value) is DecimalField.Invalid,
                suffix = "%",
                placeholder = "es. 21",
                showDivider = false,
            )
        }
        // The two deduction fields share one error footer, shown when either of them is invalid.
        if (fields[1] == DecimalField.Invalid || fields[2] == DecimalField.Invalid) {
            GestFormFooter("Percentuale non valida.", color = GestColor.statusCancelled)
        }
        GestFormFooter(
            "Es. Airbnb: 3,66% di costo servizio host (IVA inclusa) + 21% di ritenuta fiscale.",
        )
        GestFormHeader("City tax", Icons.Outlined.AccountBalance)
        GestFormSection {
            // City tax is entered as a euro amount per adult per night rather than a percentage,
            // so its error footer says "Importo" instead of "Percentuale".
            NumericField(
                label = "Adulto / notte",
                value = cityTax.value,
                onValueChange = { cityTax.value = it },
                icon = Icons.Outlined.AccountBalance,
                isError = parseDecimal(cityTax.value) is DecimalField.Invalid,
                prefix = "€",
                placeholder = "es. 3,00",
                showDivider = false,
            )
        }
        if (fields[3] == DecimalField.Invalid) {
            GestFormFooter("Importo non valido.", color = GestColor.statusCancelled)
        }
        GestFormFooter(
            "Spetta interamente al proprietario: nel consuntivo non entra nelle competenze SelviTro.",
        )
        // The message comes from a failed saveConfig. It was cleared when the sheet opened, so an
        // error from an earlier session does not appear here.
        model.saveErrorMessage?.let { GestFormError(it) }
    }
}
