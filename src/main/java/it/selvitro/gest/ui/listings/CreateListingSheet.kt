/*
 * Shows a full-height modal bottom sheet for creating a listing. Remembered local state holds the
 * title, city, type, guest count, price text and a submitting flag, and the header's Crea action
 * passes them through createListingBody to vm.createListing. While a request runs, submitting
 * disables Annulla, swaps Crea for a spinner and blocks swipe and outside-tap dismissal. A
 * non-null id hides the sheet, then calls onDismiss and onCreated. A null id leaves the sheet open
 * with the inputs kept. Header, Footer and Section build the grouped card layout, while Field,
 * TypePicker and StepButton are internal so other files in the package can reuse them.
 */
package it.selvitro.gest.ui.listings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.gest.ui.bookings.parsedPrice
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

import kotlinx.coroutines.launch

/**
 * Flusso “Nuovo annuncio”: foglio con header navy
 * Annulla / Nuovo annuncio / Crea.
 *
 * Tutto è opzionale tranne il titolo.
 */
@Composable
fun CreateListingSheet(
    vm: PropertiesViewModel,
    onDismiss: () -> Unit,
    onCreated: (propertyId: String) -> Unit,
) {
    val colors = GestTheme.colors
    // These values are held with remember, not rememberSaveable, so they survive recomposition but
    // are lost if the composable leaves composition, for example on a configuration change.
    var title by remember { mutableStateOf("") }
    var city by remember { mutableStateOf("") }
    // Null means no type chosen; TypePicker shows it as "Non indicato" and can set it back to
    // null.
    var type by remember { mutableStateOf<String?>(null) }
    // Starts at 2 and is kept within 1..50 by the two step buttons further down.
    var guests by remember { mutableIntStateOf(2) }
    var priceText by remember { mutableStateOf("") }
    // Gates every exit path (header Annulla, swipe, outside tap) and swaps Crea for a spinner, so
    // a second tap cannot start a duplicate request.
    var submitting by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Returning false from confirmValueChange rejects state changes, so a swipe-down is refused
    // while submitting is true. Skipping the partial state makes the sheet open straight to full
    // height.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { !submitting },
    )

    // Il titolo è l'unico campo obbligatorio; città, tipo e capienza sono
    // opzionali.
    val canSubmit = createListingCanSubmit(title, priceText, submitting)

    // All'apertura si azzera l'errore di creazione precedente.
    LaunchedEffect(Unit) { vm.clearCreateError() }

    // Outside taps and back presses arrive here; the same submitting guard keeps them from closing
    // the sheet during a request.
    ModalBottomSheet(
        onDismissRequest = { if (!submitting) onDismiss() },
        sheetState = sheetState,
        containerColor = colors.background,
    ) {
        // imePadding lifts the form above the soft keyboard, and navigationBarsPadding keeps the
        // bottom clear of the system bar.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .navigationBarsPadding()
                .imePadding(),
        ) {
            // Header navy: Annulla / titolo / Crea.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(GestColor.navyDepth)
                    .statusBarsPadding()
                    .padding(horizontal = GestSpacing.xl, vertical = GestSpacing.lg),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Annulla",
                    modifier = Modifier.clickable(enabled = !submitting) {
                        // The hide animation runs first, and onDismiss runs from
                        // invokeOnCompletion, so the caller removes the sheet only after it has
                        // slid away. invokeOnCompletion also fires if the coroutine is cancelled,
                        // so onDismiss still runs then.
                        scope.launch { sheetState.hide() }.invokeOnCompletion { onDismiss() }
                    },
                    style = GestType.body,
                    color = if (submitting) Color.White.copy(alpha = 0.4f) else Color.White,
                )
                Text(
                    text = "Nuovo annuncio",
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    style = GestType.headline,
                    color = Color.White,
                )
                if (submitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    // Clickable only while canSubmit is true; its dimmed colour is derived from
                    // the same flag, so the look and the behaviour stay in sync.
                    Text(
                        text = "Crea",
                        modifier = Modifier.clickable(enabled = canSubmit) {
                            // Set synchronously, before the coroutine starts, so the recomposition
                            // that replaces this Text with the spinner happens at once.
                            submitting = true
                            scope.launch {
                                val id = vm.createListing(
                                    createListingBody(
                                        title = title,
                                        city = city,
                                        type = type,
                                        guests = guests,
                                        priceText = priceText,
                                    ),
                                )
                                // Reset before the id check, so a failed attempt (null id)
                                // re-enables Crea and Annulla and the user can retry with the same
                                // inputs.
                                submitting = false
                                if (id != null) {
                                    // hide() suspends until the animation ends. onDismiss follows,
                                    // then onCreated(id), so the caller learns the new id only
                                    // after the sheet is gone.
                                    sheetState.hide()
                                    onDismiss()
                                    onCreated(id)
                                }
                            }
                        }.testTag("create-listing-submit"),
                        style = GestType.bodySemibold,
                        color = if (canSubmit) Color.White else Color.White.copy(alpha = 0.4f),
                    )
                }
            }

            // Only the form body scrolls; the navy header stays pinned above it.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(GestSpacing.lg),
            ) {
                Header("Titolo")
                Section {
                    Field(
                        value = title,
                        onValueChange = { title = it },
                        placeholder = "Titolo dell'annuncio",
                        tag = "create-listing-title",
                        keyboardOptions = KeyboardOptions.Default,
                    )
                }
                Footer(
                    "L'unico campo obbligatorio: il resto si completa nella scheda dell'annuncio.",
                    colors.textSecondary,
                )

                Header("Dove e cosa")
                Section {
                    Field(
                        value = city,
                        onValueChange = { city = it },
                        placeholder = "Città",
                        tag = "create-listing-city",
                        keyboardOptions = KeyboardOptions.Default,
                    )
                    // A hairline separates the two rows that share one Section card.
                    HorizontalDivider(thickness = GestBorder.hairline, color = colors.border)
                    TypePicker(selected = type, onPick = { type = it })
                }

                Header("Capienza")
                Section {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = GestSpacing.lg, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "Ospiti max",
                            style = GestType.body,
                            color = colors.textPrimary,
                            modifier = Modifier.weight(1f),
                        )
                        // Disabled at 1; the coerceAtLeast is a second guard, so with guests at 1
                        // a tap still yields 1.
                        StepButton(
                            Icons.Filled.Remove,
                            "Meno ospiti",
                            enabled = guests > 1,
                            onClick = { guests = (guests - 1).coerceAtLeast(1) },
                        )
                        Text(
                            text = guests.toString(),
                            style = GestType.body,
                            color = colors.textPrimary,
                            modifier = Modifier.padding(horizontal = GestSpacing.lg),
                        )
                        // Disabled at 50; the coerceAtMost clamps the same way, so with guests at
                        // 50 a tap still yields 50.
                        StepButton(
                            Icons.Filled.Add,
                            "Più ospiti",
                            enabled = guests < 50,
                            onClick = { guests = (guests + 1).coerceAtMost(50) },
                        )
                    }
                }

                Header("Prezzo")
                Section {
                    Field(
                        value = priceText,
                        onValueChange = { priceText = it },
                        placeholder = "Prezzo a notte (opzionale)",
                        tag = "create-listing-price",
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                }
                // An empty field shows the neutral hint. Text that parsedPrice returns null for
                // shows a red "Prezzo non valido." footer in its place.
                if (priceText.isNotEmpty() && parsedPrice(priceText) == null) {
                    Footer("Prezzo non valido.", GestColor.statusCancelled)
                } else {
                    Footer(
                        "Se lo lasci vuoto la bozza parte senza prezzo, da impostare prima di pubblicare.",
                        colors.textSecondary,
                    )
                }

                // Rendered whenever the view model exposes a message. Because this reads
                // view-model state, the banner updates without any local state in the sheet.
                vm.createErrorMessage?.let { msg ->
                    Row(
                        modifier = Modifier
                            .padding(top = GestSpacing.lg)
                            .fillMaxWidth()
                            .background(
                                GestColor.statusCancelled.copy(alpha = 0.08f),
                                RoundedCornerShape(12.dp),
                            )
                            .padding(GestSpacing.lg),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
                    ) {
                        Icon(
                            Icons.Filled.Warning, null,
                            modifier = Modifier.size(18.dp),
                            tint = GestColor.statusCancelled,
                        )
                        Text(msg, style = GestType.body, color = GestColor.statusCancelled)
                    }
                }
            }
        }
    }
}

@Composable
private fun Header(text: String) {
    // Kotlin's uppercase() ignores the device locale, so section captions are capitalised the same
    // way everywhere.
    Text(
        text = text.uppercase(),
        modifier = Modifier.padding(start = GestSpacing.sm, top = GestSpacing.lg, bottom = GestSpacing.sm),
        style = GestType.captionSemibold.copy(letterSpacing = 0.4.sp),
        color = GestTheme.colors.textSecondary,
    )
}

@Composable
private fun Footer(text: String, color: Color) {
    // The colour is a parameter so the same footer can show a neutral hint or a red validation
    // message.
    Text(
        text = text,
        modifier = Modifier.padding(start = GestSpacing.sm, top = GestSpacing.xs),
        style = GestType.caption,
        color = color,
    )
}

/** Card che raggruppa le righe di un pannello. */
@Composable
private fun Section(content: @Composable ColumnScope.() -> Unit) {
    // The background and the border use the same 12.dp rounded shape, so the fill and the outline
    // line up at the corners.
    val colors = GestTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surfaceRaised, RoundedCornerShape(12.dp))
            .border(GestBorder.hairline, colors.border, RoundedCornerShape(12.dp)),
    ) {
        content()
    }
}

@Composable
internal fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    tag: String,
    keyboardOptions: KeyboardOptions,
) {
    val colors = GestTheme.colors
    // Single-line, so pressing Enter does not insert a newline. The tag makes each instance
    // addressable in UI tests.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .padding(horizontal = GestSpacing.lg, vertical = 12.dp)
            .testTag(tag),
        textStyle = GestType.body.copy(color = colors.textPrimary),
        keyboardOptions = keyboardOptions,
        singleLine = true,
        cursorBrush = SolidColor(colors.ink),
        decorationBox = { inner ->
            Box {
                // Box stacks the placeholder under the real text field. The placeholder is drawn
                // only while the value is empty, so it disappears with the first character.
                if (value.isEmpty()) Text(placeholder, style = GestType.body, color = colors.textTertiary)
                inner()
            }
        },
    )
}

@Composable
internal fun TypePicker(
    selected: String?,
    onPick: (String?) -> Unit,
) {
    val colors = GestTheme.colors
    // Menu visibility is local to each picker instance and starts closed on every entry into
    // composition.
    var expanded by remember { mutableStateOf(false) }
    Box {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = true }
                .padding(horizontal = GestSpacing.lg, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Tipo", style = GestType.body, color = colors.textPrimary, modifier = Modifier.weight(1f))
            // Looks up the label of the first option whose key equals selected. A null selection,
            // or a key with no matching option, falls back to "Non indicato".
            Text(
                text = propertyTypeOptions.firstOrNull { it.first == selected }?.second ?: "Non indicato",
                style = GestType.body,
                color = colors.textSecondary,
            )
            Icon(
                Icons.Outlined.KeyboardArrowDown, null,
                modifier = Modifier.size(18.dp),
                tint = colors.textSecondary,
            )
        }
        // Placed inside the same Box as the row, so the menu anchors to it. Closing by an outside
        // tap only resets expanded and leaves the selection unchanged.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // A first entry lets the user clear a previous choice back to null. Every item both
            // reports its value and closes the menu.
            DropdownMenuItem(text = { Text("Non indicato") }, onClick = { onPick(null); expanded = false })
            propertyTypeOptions.forEach { (value, label) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { onPick(value); expanded = false })
            }
        }
    }
}

@Composable
internal fun StepButton(icon: ImageVector, contentDescription: String, enabled: Boolean, onClick: () -> Unit) {
    val colors = GestTheme.colors
    // With enabled false, clickable ignores taps; only the icon tint changes, so a disabled button
    // keeps its outline and its size.
    Box(
        modifier = Modifier
            .size(36.dp)
            .background(colors.background, RoundedCornerShape(8.dp))
            .border(GestBorder.hairline, colors.border, RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon, contentDescription,
            modifier = Modifier.size(16.dp),
            tint = if (enabled) colors.ink else colors.textTertiary,
        )
    }
}
