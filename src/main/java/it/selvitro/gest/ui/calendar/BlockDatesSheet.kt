/*
 * Shows a full-height modal bottom sheet where the user changes availability and nightly price for
 * a date range of one property, then writes the choice through CalendarStore.applyBlock.
 * BlockDatesSheet keeps the form state locally (availability, pricing mode, price text, submitting
 * flag) and passes it to blockCanApply to decide whether Applica is enabled. ChoiceCard, Pills and
 * PriceField only render and report taps back through callbacks. While a write is in flight, the
 * submitting flag locks every exit: the Annulla button, the dismiss request and sheet state
 * changes. On success onApplied runs first, then close hides the sheet and calls onDismiss; on
 * failure the sheet stays open and shows the store's write error.
 */
package it.selvitro.gest.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.EuroSymbol
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.gest.ui.bookings.parsedPrice
import it.selvitro.gest.ui.components.GestFitText
import it.selvitro.gest.ui.components.GestKickerLabel
import it.selvitro.gest.ui.components.formatShortDate
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sheet "Modifica date" — form a due sezioni: Disponibilità e Prezzo.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlockDatesSheet(
    store: CalendarStore,
    propertyId: String,
    propertyTitle: String,
    from: String,
    to: String,
    onApplied: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Tied to the composition, so the apply coroutine and the hide animation are cancelled if the
    // sheet leaves the tree.
    val scope = rememberCoroutineScope()
    // Keep is the neutral choice for both sections, so a freshly opened sheet starts with Applica
    // disabled.
    var availability by remember { mutableStateOf(BlockAvailability.Keep) }
    var pricing by remember { mutableStateOf(BlockPrice.Keep) }
    // Raw price text as typed; it is only checked with parsedPrice for validity and passed
    // unparsed to applyBlock.
    var amount by remember { mutableStateOf("") }
    // True from the tap on Applica until applyBlock returns; it gates dismissal, the Annulla
    // button and the Applica button.
    var submitting by remember { mutableStateOf(false) }
    // confirmValueChange returns false while submitting, so the sheet refuses state changes such
    // as a swipe down during a write; skipPartiallyExpanded opens it straight at full height.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { !submitting }
    )

    // Falls back to an empty list when no property matches propertyId, which makes count 0.
    val days = store.properties.firstOrNull { it.propertyId == propertyId }?.days.orEmpty()
    // Dates are compared as strings, so this counts the stored days whose date string lies between
    // from and to inclusive; with from equal to to and that day present, count is 1.
    val count = days.count { it.date >= from && it.date <= to }
    // Recomputed on every recomposition from the current form state, so Applica enables as soon as
    // a valid amount is typed.
    val canApply = blockCanApply(availability, pricing, amount, submitting)
    // Runs once when the sheet enters composition, so an error left by an earlier write is not
    // shown in a freshly opened sheet.
    LaunchedEffect(Unit) { store.clearWriteError() }

    // Outside taps and back presses reach onDismissRequest, which is ignored while submitting.
    ModalBottomSheet(
        onDismissRequest = { if (!submitting) onDismiss() },
        sheetState = sheetState,
        containerColor = GestTheme.colors.background
    ) {
        // fillMaxHeight with skipPartiallyExpanded makes the sheet take the whole screen, while
        // navigation bar and IME padding keep content clear of system bars and the keyboard.
        Column(
            Modifier
                .fillMaxHeight()
                .navigationBarsPadding()
                .imePadding()
        ) {
            // Barra navy: Annulla | titolo | Applica.
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(GestColor.navyDepth)
                    .statusBarsPadding()
                    .padding(horizontal = GestSpacing.xl, vertical = GestSpacing.lg),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Disabled and dimmed while submitting; otherwise it animates the sheet away
                // before onDismiss runs.
                Text(
                    text = "Annulla",
                    color = if (submitting) Color.White.copy(alpha = 0.4f) else Color.White,
                    style = GestType.body,
                    modifier = Modifier.clickable(enabled = !submitting) { close(scope, sheetState, onDismiss) }
                )
                // Weight 1f gives the title all remaining width, centring it between Annulla and
                // the right-hand control.
                Text(
                    text = "Modifica date",
                    color = Color.White,
                    style = GestType.headline,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f)
                )
                // The spinner replaces Applica during a write, so a second tap cannot start a
                // second applyBlock.
                if (submitting) {
                    CircularProgressIndicator(
                        color = Color.White,
                        strokeWidth = 2.dp,
                        modifier = Modifier.size(18.dp)
                    )
                } else {
                    Text(
                        text = "Applica",
                        color = if (canApply) Color.White else Color.White.copy(alpha = 0.4f),
                        style = GestType.bodySemibold,
                        modifier = Modifier
                            .clickable(enabled = canApply) {
                                // Set before launching, so the next recomposition disables every
                                // exit while applyBlock is suspended.
                                submitting = true
                                scope.launch {
                                    val ok = store.applyBlock(propertyId, from, to, availability, pricing, amount)
                                    // Reset on both outcomes, so a failed write leaves the form
                                    // editable for another attempt.
                                    submitting = false
                                    // On failure nothing closes; the message shown comes from
                                    // store.writeErrorMessage, rendered at the bottom of the form.
                                    if (ok) {
                                        // onApplied runs before close starts hiding, so the caller
                                        // reacts to the change while the sheet is still on screen.
                                        onApplied()
                                        close(scope, sheetState, onDismiss)
                                    }
                                }
                            }
                            .testTag("block-sheet-apply-button")
                    )
                }
            }

            // Only this part scrolls; the navy bar above stays fixed at the top.
            Column(
                Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(GestSpacing.xl),
                verticalArrangement = Arrangement.spacedBy(GestSpacing.xl)
            ) {
                // Card navy del periodo selezionato.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(GestColor.navyDepth, RoundedCornerShape(GestRadius.xl))
                        .border(GestBorder.hairline, GestTheme.colors.goldEdge, RoundedCornerShape(GestRadius.xl))
                        .padding(GestSpacing.xl),
                    verticalArrangement = Arrangement.spacedBy(GestSpacing.sm)
                ) {
                    GestKickerLabel("Periodo selezionato", onDark = true)
                    GestFitText(
                        text = propertyTitle,
                        style = GestType.calendarPickerTitle,
                        color = Color.White,
                        minScale = 0.6f
                    )
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GestSpacing.md)) {
                        // periodLabel collapses a single-day range to one date.
                        Text(
                            text = periodLabel(from, to),
                            color = Color.White,
                            style = GestType.calendarPrice,
                            modifier = Modifier.weight(1f)
                        )
                        // The singular giorno is used only for exactly 1; 0 and every other count
                        // use giorni.
                        Text(
                            text = "$count ${if (count == 1) "giorno" else "giorni"}",
                            color = Color.White,
                            style = GestType.footnoteMedium,
                            modifier = Modifier
                                .background(Color.White.copy(alpha = 0.1f), CircleShape)
                                .border(GestBorder.hairline, Color.White.copy(alpha = 0.18f), CircleShape)
                                .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.xs)
                        )
                    }
                }

                // Sezione Disponibilità (icona EventAvailable).
                ChoiceCard(icon = Icons.Outlined.EventAvailable, title = "Disponibilità") {
                    // Pill order is Disponibile, Non disponibile, Mantieni, so index 0 maps to
                    // Unblock, 1 to Block and any other index to Keep; both whens must stay in
                    // step with the list.
                    Pills(
                        items = listOf("Disponibile", "Non disponibile", "Mantieni"),
                        selectedIndex = when (availability) {
                            BlockAvailability.Unblock -> 0
                            BlockAvailability.Block -> 1
                            BlockAvailability.Keep -> 2
                        },
                        tagPrefix = "block-sheet-availability",
                        onSelect = {
                            availability = when (it) {
                                0 -> BlockAvailability.Unblock
                                1 -> BlockAvailability.Block
                                else -> BlockAvailability.Keep
                            }
                        }
                    )
                }

                // Sezione Prezzo (icona €).
                ChoiceCard(icon = Icons.Outlined.EuroSymbol, title = "Prezzo") {
                    // Only Set has its own pill: Keep and Reset both highlight Mantieni at index
                    // 0, and tapping Mantieni yields Keep, never Reset. Choosing Imposta prezzo
                    // empties amount, so the field starts blank.
                    Pills(
                        items = listOf("Mantieni", "Imposta prezzo"),
                        selectedIndex = when (pricing) {
                            BlockPrice.Set -> 1
                            else -> 0
                        },
                        tagPrefix = "block-sheet-price",
                        onSelect = {
                            pricing = if (it == 1) BlockPrice.Set else BlockPrice.Keep
                            if (pricing == BlockPrice.Set) amount = ""
                        }
                    )
                    // The field enters composition only in Set mode, which is what triggers its
                    // one-time focus request.
                    if (pricing == BlockPrice.Set) {
                        PriceField(text = amount, onValueChange = { amount = it })
                    }
                }

                // Errore di scrittura del calendario, se presente.
                store.writeErrorMessage?.let { message ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(GestColor.statusCancelled.copy(alpha = 0.10f), RoundedCornerShape(GestRadius.lg))
                            .border(GestBorder.hairline, GestColor.statusCancelled.copy(alpha = 0.35f), RoundedCornerShape(GestRadius.lg))
                            .padding(GestSpacing.lg)
                            .testTag("block-sheet-error"),
                        horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Null content description because the message text beside the icon
                        // carries the meaning.
                        Icon(
                            Icons.Filled.Warning, null,
                            tint = GestColor.statusCancelled,
                            modifier = Modifier.size(16.dp)
                        )
                        // Capped at four lines so a long store message cannot push the form far
                        // down.
                        Text(
                            text = message,
                            color = GestColor.statusCancelled,
                            style = GestType.body,
                            maxLines = 4
                        )
                    }
                }
            }
        }
    }
}

/* ---------------------------------------------- Sezioni ---------------------------------------------- */

@Composable
private fun ChoiceCard(icon: ImageVector, title: String, content: @Composable () -> Unit) {
    val colors = GestTheme.colors
    val shape = RoundedCornerShape(GestRadius.xl)
    // Header row (icon badge plus uppercased title) sits above the caller's content, spaced by
    // GestSpacing.lg.
    Column(
        Modifier
            .fillMaxWidth()
            .background(colors.surfaceRaised, shape)
            .border(GestBorder.hairline, colors.border, shape)
            .padding(GestSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.lg)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GestSpacing.md)) {
            Box(
                Modifier
                    .size(30.dp)
                    .background(GestColor.navyDepth, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(icon, null, tint = colors.signature, modifier = Modifier.size(15.dp))
            }
            // Locale.ROOT makes uppercasing independent of the device language.
            Text(
                text = title.uppercase(Locale.ROOT),
                color = colors.textSecondary,
                style = GestType.captionSemibold.copy(letterSpacing = 1.4.sp)
            )
        }
        // Caller content is placed inside this Column, so it stacks below the header with the same
        // spacing.
        content()
    }
}

/**
 * Draws one equal-width pill per label in a single row, highlighting the pill at selectedIndex; an
 * index outside items highlights none. Taps report the tapped index through onSelect and change no
 * state here, so the caller owns the selection. Each pill gets the test tag tagPrefix-index, e.g.
 * block-sheet-price-1 for Imposta prezzo.
 */
@Composable
internal fun Pills(items: List<String>, selectedIndex: Int, tagPrefix: String, onSelect: (Int) -> Unit) {
    val colors = GestTheme.colors
    Row(horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm), verticalAlignment = Alignment.Top) {
        items.forEachIndexed { index, label ->
            val selected = index == selectedIndex
            val bg = if (selected) colors.signature else colors.background
            val border = if (selected) Color.Transparent else colors.border
            // Weight 1f splits the row evenly, and the 44dp minimum height keeps each pill a
            // comfortable touch target.
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 44.dp)
                    .background(bg, RoundedCornerShape(GestRadius.lg))
                    .border(GestBorder.hairline, border, RoundedCornerShape(GestRadius.lg))
                    .clickable { onSelect(index) }
                    .testTag("$tagPrefix-$index"),
                contentAlignment = Alignment.Center
            ) {
                // Kept to one line so a long label cannot make one pill taller than the others.
                Text(
                    text = label,
                    color = if (selected) colors.textOnSignature else colors.ink,
                    style = GestType.footnoteMedium,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Single-line euro amount input that reports every edit through onValueChange and stores nothing
 * itself, so the caller's text is the only source of truth. It asks for focus once when it first
 * enters composition. Below the box it shows Importo non valido whenever the text is non-empty but
 * parsedPrice rejects it.
 */
@Composable
internal fun PriceField(text: String, onValueChange: (String) -> Unit) {
    val colors = GestTheme.colors
    val focusRequester = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested only on first composition, not after each keystroke.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.xs)) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(colors.background, RoundedCornerShape(GestRadius.lg))
                .border(GestBorder.emphasis, colors.signature, RoundedCornerShape(GestRadius.lg))
                .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.lg),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.md)
        ) {
            Text(
                text = "€",
                color = colors.signatureText,
                style = GestType.bodySemibold
            )
            // KeyboardType.Decimal only chooses the keyboard layout; any text can still arrive,
            // which is why validity is checked with parsedPrice.
            BasicTextField(
                value = text,
                onValueChange = onValueChange,
                singleLine = true,
                textStyle = GestType.tabularNumbers(15.0).copy(color = colors.textPrimary),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                cursorBrush = SolidColor(colors.ink),
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester)
                    .testTag("block-price-field"),
                decorationBox = { innerTextField ->
                    Box {
                        // The placeholder sits in the same Box beneath the inner text field and
                        // shows only while the text is empty.
                        if (text.isEmpty()) {
                            Text(
                                text = "Importo per notte",
                                color = colors.textTertiary,
                                style = GestType.tabularNumbers(15.0)
                            )
                        }
                        innerTextField()
                    }
                }
            )
        }
        // Empty text shows no error; blockCanApply simply keeps Applica disabled in that case.
        if (text.isNotEmpty() && parsedPrice(text) == null) {
            Text(
                text = "Importo non valido.",
                color = GestColor.statusCancelled,
                style = GestType.caption
            )
        }
    }
}

/* ----------------------------------------------- Logica ---------------------------------------------- */

/**
 * "Applica" è possibile se non è in corso un invio e si modifica la disponibilità, si azzera il prezzo
 * oppure si imposta un importo valido.
 */
fun blockCanApply(availability: BlockAvailability, price: BlockPrice, priceText: String, submitting: Boolean): Boolean =
    !submitting && (availability != BlockAvailability.Keep || price == BlockPrice.Reset || (price == BlockPrice.Set && parsedPrice(priceText) != null))

/**
 * Returns the short date alone when from equals to, otherwise both dates joined by an arrow, as
 * start → end. Equality is on the raw strings, so only identical strings give the single-date
 * form.
 */
fun periodLabel(from: String, to: String): String {
    val single = from == to
    val start = formatShortDate(from)
    return if (single) start else "$start → ${formatShortDate(to)}"
}

/**
 * Starts the hide animation in scope and calls onDismiss once that job completes.
 * invokeOnCompletion also fires on cancellation, so onDismiss still runs if the hide is
 * interrupted, for instance when scope is cancelled.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal fun close(scope: CoroutineScope, sheetState: SheetState, onDismiss: () -> Unit) {
    scope.launch { sheetState.hide() }.invokeOnCompletion { onDismiss() }
}
