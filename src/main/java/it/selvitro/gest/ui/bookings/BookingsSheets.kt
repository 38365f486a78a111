/*
 * Builds two modal bottom sheets for the bookings screen, a filter editor and a manual booking
 * form, from small row and section composables. Each sheet copies its starting values into local
 * remembered state and edits only that copy. The copy reaches the view model only on an explicit
 * action: Applica or Reimposta for filters, Crea for a new booking. Closing goes through helpers
 * that first animate the sheet hidden and only then call onDismiss, so the caller removes the
 * sheet after the animation ends. The internal rows (ToggleRow, DateRow, PickerRow, FieldRow) each
 * hold their own open state and report changes through callbacks.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.EuroSymbol
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SheetState
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.gest.ui.components.GestFitText
import it.selvitro.gest.ui.home.todayRome
import it.selvitro.gest.ui.stay.StayTimeline
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These lists are internal, so code elsewhere in the package reads the same keys instead of
 * repeating the strings.
 */
internal val channelValues = listOf("airbnb", "booking", "direct", "other")
internal val statusValues = listOf("confirmed", "pending", "cancelled", "completed", "no_show")
/**
 * Formats the date chip in DateRow as an unpadded day, an abbreviated month name in Italian and a
 * four-digit year.
 */
private val rowDate = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ITALIAN)

// ------------------------------------------------------------------
// Filter sheet — Reimposta · "Filtri" · Applica toolbar.
// ------------------------------------------------------------------

@Composable
fun BookingsFilterSheet(vm: BookingsViewModel, onDismiss: () -> Unit) {
    val colors = GestTheme.colors
    // The applied filters are read once here to seed the local state below. Edits stay local until
    // Applica is pressed.
    val f = vm.filters
    val today = todayRome()
    // Each bound is a toggle plus a date. When no bound is set, the date still defaults to
    // todayRome(), so switching the toggle on shows a usable value. These remember calls have no
    // keys, so a change to vm.filters while the sheet is open does not reseed them.
    var useFrom by remember { mutableStateOf(f.from != null) }
    var from by remember { mutableStateOf(f.from?.let { StayTimeline.parseDay(it) } ?: today) }
    var useTo by remember { mutableStateOf(f.to != null) }
    var to by remember { mutableStateOf(f.to?.let { StayTimeline.parseDay(it) } ?: today) }
    var propertyId by remember { mutableStateOf(f.propertyId) }
    var channel by remember { mutableStateOf(f.channel) }
    var status by remember { mutableStateOf(f.status) }

    // skipPartiallyExpanded makes the sheet open straight to its full height, with no half-open
    // stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = colors.background) {
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = GestSpacing.lg)
                .padding(bottom = GestSpacing.xl),
        ) {
            // Reimposta resets the view model's filters at once and discards any local edits.
            // Applica builds BookingFilters from the local state: a bound whose toggle is off
            // becomes null, and an enabled bound is sent as LocalDate.toString(), an ISO
            // yyyy-MM-dd string. Both buttons then close the sheet the same way.
            SheetBar(
                start = "Reimposta", onStartClick = { vm.resetFilters(); closeFilterSheet(scope, sheetState, onDismiss) },
                title = "Filtri", end = "Applica", endTag = "bookings-filter-apply-button",
                onEndClick = {
                    vm.applyFilters(BookingFilters(if (useFrom) from.toString() else null, if (useTo) to.toString() else null, propertyId, channel, status))
                    closeFilterSheet(scope, sheetState, onDismiss)
                },
            )
            FormHeader("Periodo")
            // The state lives in this function, so each field helper receives a value and setter
            // pair rather than owning the state.
            FormSection { filterPeriodFields(useFrom, { useFrom = it }, from, { from = it }, useTo, { useTo = it }, to, { to = it }) }
            FormHeader("Struttura")
            FormSection { filterStructureFields(vm, propertyId) { propertyId = it } }
            FormHeader("Canale")
            FormSection { filterChannelFields(channel) { channel = it } }
            FormHeader("Stato")
            FormSection { filterStatusFields(status) { status = it } }
        }
    }
}

/**
 * invokeOnCompletion runs when the hide job ends for any reason, including cancellation. This
 * means onDismiss still fires even if the hide animation is interrupted.
 */
private fun closeFilterSheet(scope: CoroutineScope, state: SheetState, onDismiss: () -> Unit) {
    scope.launch { state.hide() }.invokeOnCompletion { onDismiss() }
}

// ------------------------------------------------------------------
// Create-booking sheet — deep navy hero with Annulla/Crea actions.
// ------------------------------------------------------------------

@Composable
fun CreateBookingSheet(vm: BookingsViewModel, onDismiss: () -> Unit) {
    val colors = GestTheme.colors
    val today = todayRome()
    // The starting property is the one the list is currently filtered on. If there is none, it
    // falls back to the first loaded property, and it is null when the list is empty.
    var propertyId by remember { mutableStateOf(vm.filters.propertyId ?: vm.properties.firstOrNull()?.id) }
    var arrival by remember { mutableStateOf(today) }
    // The default stay is one night, from today to tomorrow.
    var departure by remember { mutableStateOf(today.plusDays(1)) }
    var guestName by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var priceText by remember { mutableStateOf("") }
    var isSubmitting by remember { mutableStateOf(false) }

    // The form is rebuilt on every recomposition from the current state, so its checks follow each
    // keystroke. Phone and email are not part of it and are passed to submitBooking separately.
    val form = CreateForm(propertyId, arrival.toString(), departure.toString(), guestName, priceText)
    // Returning false from confirmValueChange while submitting stops a swipe from hiding the
    // sheet. Together with the onDismissRequest guard and the disabled Annulla, this keeps the
    // sheet open until the request settles.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true, confirmValueChange = { !isSubmitting })
    val scope = rememberCoroutineScope()
    // The Unit key runs this once each time the sheet enters composition, so an error left over
    // from an earlier attempt is not shown when the sheet reopens.
    LaunchedEffect(Unit) { vm.clearCreateError() }

    // dragHandle = null removes the default handle, so the navy header sits at the very top of the
    // sheet.
    ModalBottomSheet(onDismissRequest = { if (!isSubmitting) onDismiss() }, sheetState = sheetState, containerColor = colors.background, dragHandle = null) {
        // imePadding keeps the fields above the keyboard, and the outer verticalScroll lets the
        // header scroll together with the form.
        Column(modifier = Modifier.fillMaxHeight().navigationBarsPadding().imePadding().verticalScroll(rememberScrollState())) {
            Column(
                modifier = Modifier.fillMaxWidth().background(
                    GestColor.navyDepth, RoundedCornerShape(bottomStart = 24.dp, bottomEnd = 24.dp),
                ).statusBarsPadding().padding(start = GestSpacing.xl, end = GestSpacing.xl, bottom = GestSpacing.xl),
            ) {
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = GestSpacing.lg), verticalAlignment = Alignment.CenterVertically) {
                    Text("Annulla", color = if (isSubmitting) Color.White.copy(alpha = 0.4f) else Color.White,
                        style = GestType.body, modifier = Modifier.clickable(enabled = !isSubmitting) { closeCreateSheet(scope, sheetState, onDismiss) })
                    Box(Modifier.weight(1f))
                    if (isSubmitting) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        // Crea is enabled and fully opaque only when the form reports it can
                        // submit; otherwise it is shown at 40% alpha.
                        val canSubmit = form.canSubmit(false)
                        Text("Crea", color = if (canSubmit) Color.White else Color.White.copy(alpha = 0.4f),
                            style = GestType.bodySemibold,
                            modifier = Modifier.clickable(enabled = canSubmit) {
                                // isSubmitting is set before the coroutine starts, so the next
                                // recomposition swaps Crea for the spinner and it cannot be tapped
                                // again. submitBooking receives the setter so it can change the
                                // flag back, along with what it needs to close the sheet.
                                isSubmitting = true
                                scope.launch { submitBooking(vm, form, phone, email, { isSubmitting = it }, scope, sheetState, onDismiss) }
                            }.testTag("create-booking-submit"))
                    }
                }
                Text("INSERIMENTO MANUALE", color = colors.signatureText, style = GestType.kicker.copy(letterSpacing = 1.6.sp), maxLines = 1)
                GestFitText("Nuova prenotazione", GestType.pageTitle, Color.White, minScale = 0.5f)
            }
            Column(modifier = Modifier.padding(horizontal = GestSpacing.lg, vertical = GestSpacing.lg)) {
                SectionTitle(Icons.Filled.Home, "Struttura")
                FormSection { createStructureFields(vm, colors, propertyId) { propertyId = it } }
                SectionTitle(Icons.Outlined.CalendarToday, "Periodo")
                FormSection { createPeriodFields(arrival, { arrival = it }, departure, { departure = it }) }
                // This footer reflects form.isRangeValid, which is recomputed from arrival and
                // departure on each change.
                if (!form.isRangeValid) FooterText("La data di partenza deve essere dopo l'arrivo.", GestColor.statusCancelled)
                SectionTitle(Icons.Filled.Person, "Ospite")
                FormSection { createGuestFields(guestName, { guestName = it }, phone, { phone = it }, email, { email = it }) }
                SectionTitle(Icons.Outlined.EuroSymbol, "Importo")
                FormSection { createPriceFields(colors, priceText) { priceText = it } }
                if (form.priceInvalid) FooterText("Importo non valido.", GestColor.statusCancelled)
                // The error comes from the view model and is cleared when the sheet opens. It is
                // shown below the price section, tinted in the cancelled status colour.
                val error = vm.createErrorMessage
                if (error != null) Row(modifier = Modifier.fillMaxWidth().padding(top = GestSpacing.lg)
                    .background(GestColor.statusCancelled.copy(alpha = 0.10f), RoundedCornerShape(GestRadius.lg)).padding(GestSpacing.lg),
                    horizontalArrangement = Arrangement.spacedBy(GestSpacing.md), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Warning, contentDescription = null, tint = GestColor.statusCancelled, modifier = Modifier.size(18.dp))
                    Text(error, color = GestColor.statusCancelled, style = GestType.body, modifier = Modifier.testTag("create-booking-error"))
                }
            }
        }
    }
}

/**
 * This does the same as closeFilterSheet but is internal rather than private, so other files in
 * the package can close the create sheet.
 */
internal fun closeCreateSheet(scope: CoroutineScope, state: SheetState, onDismiss: () -> Unit) {
    scope.launch { state.hide() }.invokeOnCompletion { onDismiss() }
}

@Composable
private fun SheetBar(start: String, onStartClick: () -> Unit, title: String, end: String, endTag: String, onEndClick: () -> Unit) {
    val colors = GestTheme.colors
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = GestSpacing.md), verticalAlignment = Alignment.CenterVertically) {
        Text(start, color = colors.ink, style = GestType.body, modifier = Modifier.clickable(onClick = onStartClick))
        Text(title, color = colors.textPrimary, style = GestType.headline, textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
        Text(end, color = colors.ink, style = GestType.bodySemibold,
            modifier = Modifier.clickable(onClick = onEndClick).testTag(endTag))
    }
}

@Composable
private fun FormHeader(text: String) {
    // uppercase() with no argument uses the invariant locale, so the header text does not change
    // with the device language.
    Text(text.uppercase(), color = GestTheme.colors.textSecondary, style = GestType.captionSemibold.copy(letterSpacing = 0.4.sp),
        modifier = Modifier.padding(start = GestSpacing.sm, top = GestSpacing.lg, bottom = GestSpacing.sm))
}

@Composable
private fun SectionTitle(vector: ImageVector, text: String) {
    val colors = GestTheme.colors
    Row(horizontalArrangement = Arrangement.spacedBy(GestSpacing.md), verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.padding(start = GestSpacing.sm, top = GestSpacing.lg, bottom = GestSpacing.sm)) {
        // The icon sits in a 22dp navy circle and is drawn at half that size, 11dp.
        Box(modifier = Modifier.size(22.dp).background(GestColor.navyDepth, CircleShape), contentAlignment = Alignment.Center) {
            Icon(vector, contentDescription = null, tint = colors.signature, modifier = Modifier.size(11.dp))
        }
        Text(text.uppercase(), color = colors.textSecondary, style = GestType.captionSemibold.copy(letterSpacing = 0.6.sp), maxLines = 1)
    }
}

@Composable
private fun FormSection(content: @Composable ColumnScope.() -> Unit) {
    val colors = GestTheme.colors
    val shape = RoundedCornerShape(GestRadius.lg)
    // The background and the border use the same rounded shape, so the hairline follows the
    // corners.
    Column(modifier = Modifier.fillMaxWidth().background(colors.surfaceRaised, shape).border(GestBorder.hairline, colors.border, shape), content = content)
}

/**
 * Setting the min and max height to the same value fixes the line at one hairline. Because the
 * padding comes before background, the line starts GestSpacing.lg in from the left edge.
 */
@Composable
internal fun Divider() = Box(
    modifier = Modifier.fillMaxWidth().padding(start = GestSpacing.lg)
        .heightIn(min = GestBorder.hairline, max = GestBorder.hairline).background(GestTheme.colors.border),
)

@Composable
private fun FooterText(text: String, color: Color) =
    Text(text, color = color, style = GestType.caption, modifier = Modifier.padding(start = GestSpacing.sm, top = GestSpacing.xs))

/**
 * The weighted label pushes the switch to the end of the row. A checked track uses the confirmed
 * status colour.
 */
@Composable
internal fun ToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    val colors = GestTheme.colors
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = GestSpacing.lg, vertical = GestSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = colors.textPrimary, style = GestType.body, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange, colors = SwitchDefaults.colors(checkedTrackColor = GestColor.statusConfirmed))
    }
}

/**
 * DateRow is a tappable row that shows the date as a chip and opens a DatePickerDialog. The
 * Material3 DatePicker stores its selection as UTC-midnight milliseconds. Converting in both
 * directions through ZoneOffset.UTC therefore returns the same calendar day whatever the device's
 * time zone.
 */
@Composable
internal fun DateRow(label: String, date: LocalDate, showLabel: Boolean, onPick: (LocalDate) -> Unit) {
    val colors = GestTheme.colors
    var isOpen by remember { mutableStateOf(false) }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().clickable { isOpen = true }.padding(horizontal = GestSpacing.lg, vertical = GestSpacing.lg),
    ) {
        // When the label is hidden, an empty weighted Box takes its place so the chip stays
        // right-aligned.
        if (showLabel) Text(label, color = colors.textPrimary, style = GestType.body, modifier = Modifier.weight(1f))
        else Box(Modifier.weight(1f))
        Text(
            date.format(rowDate), color = colors.ink, style = GestType.body,
            modifier = Modifier.background(colors.border.copy(alpha = 0.6f), RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 6.dp),
        )
    }
    if (isOpen) {
        // The picker state is created only while the dialog is open, so each opening starts from
        // the current date.
        val picker = rememberDatePickerState(
            initialSelectedDateMillis = date.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli(),
        )
        DatePickerDialog(
            onDismissRequest = { isOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    picker.selectedDateMillis?.let {
                        onPick(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate())
                    }
                    isOpen = false
                }) { Text("Conferma", color = colors.ink) }
            },
            dismissButton = { TextButton(onClick = { isOpen = false }) { Text("Annulla", color = colors.ink) } },
        ) { DatePicker(state = picker, title = null, showModeToggle = false) }
    }
}

@Composable
internal fun <T> PickerRow(label: String, options: List<Pair<T, String>>, onPick: (T) -> Unit) {
    val colors = GestTheme.colors
    var isOpen by remember { mutableStateOf(false) }
    Box {
        Row(verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().clickable { isOpen = true }.padding(horizontal = GestSpacing.lg, vertical = GestSpacing.lg)) {
            Text(label, color = colors.textPrimary, style = GestType.body, modifier = Modifier.weight(1f), maxLines = 1)
            Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = null, tint = colors.textSecondary, modifier = Modifier.size(18.dp))
        }
        DropdownMenu(expanded = isOpen, onDismissRequest = { isOpen = false }) {
            // Each item reports its value and then closes the menu. An empty options list opens a
            // menu with no items.
            options.forEach { (value, title) ->
                DropdownMenuItem(text = { Text(title) }, onClick = { onPick(value); isOpen = false })
            }
        }
    }
}

@Composable
internal fun FieldRow(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    testTag: String,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    textStyle: TextStyle = GestType.body,
) {
    val colors = GestTheme.colors
    // heightIn(min = 44.dp) keeps the row at least 44dp tall even with a small text style. The
    // test tag is applied to the field itself.
    BasicTextField(
        value = value, onValueChange = onValueChange, singleLine = true,
        textStyle = textStyle.copy(color = colors.textPrimary),
        cursorBrush = SolidColor(colors.ink),
        keyboardOptions = keyboardOptions,
        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp)
            .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.lg).testTag(testTag),
        decorationBox = { inner ->
            Box {
                // The placeholder and the field are stacked in the same Box. The placeholder shows
                // only while the value is empty and disappears with the first character.
                if (value.isEmpty()) Text(placeholder, color = colors.textTertiary, style = textStyle, maxLines = 1)
                inner()
            }
        },
    )
}
