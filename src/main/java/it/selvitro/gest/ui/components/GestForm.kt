/*
 * Building blocks for forms shown in a bottom sheet: the sheet with its cancel and save header,
 * section headers, outlined sections with dividers, footers, an error line, a text field, a menu
 * picker row and a date row. Every input is controlled. The caller owns the value and receives
 * changes through onValueChange, onSelect or onDateSelected, so a row shows a new value only after
 * the caller passes it back in. The picker and date rows keep nothing remembered except their own
 * open flag. GestFormHeader sits above a GestFormSection, whose rows are split by GestFormDivider
 * and followed by GestFormFooter, all inside GestFormSheet's scrolling content.
 */
package it.selvitro.gest.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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

/**
 * Bottom sheet holding a form: "Annulla", the title (with an optional [subtitle]) and the save
 * action on top, the scrolling [content] below. While [isSaving] the action shows a spinner and
 * the sheet cannot be dismissed.
 */
@Composable
fun GestFormSheet(
    title: String,
    saveLabel: String,
    canSave: Boolean,
    isSaving: Boolean,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
    saveTestTag: String? = null,
    subtitle: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = GestTheme.colors
    // confirmValueChange is captured once when the sheet state is remembered. rememberUpdatedState
    // lets that lambda still read the latest isSaving on later recompositions; reading the
    // parameter directly would keep only its first value.
    val saving by rememberUpdatedState(isSaving)
    // Moving to Hidden is refused while saving, which blocks swiping the sheet down; any other
    // target value is always allowed. skipPartiallyExpanded makes the sheet open fully instead of
    // stopping halfway.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { it != SheetValue.Hidden || !saving },
    )
    ModalBottomSheet(
        onDismissRequest = { if (!isSaving) onDismiss() },
        sheetState = sheetState,
        containerColor = colors.background,
    ) {
        // The insets are applied before verticalScroll, so the keyboard and navigation bar shrink
        // the viewport rather than the content. This lets a field hidden behind the keyboard be
        // scrolled into view.
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = GestSpacing.lg)
                .padding(bottom = GestSpacing.xl),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = GestSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // While saving, the cancel action is disabled and dimmed to 40% alpha, in line
                // with the sheet refusing to close.
                Text(
                    "Annulla",
                    color = colors.ink.copy(alpha = if (isSaving) 0.4f else 1f),
                    style = GestType.body,
                    modifier = Modifier.clickable(enabled = !isSaving, onClick = onDismiss),
                )
                // weight(1f) gives the title column the width left between the two actions, so a
                // long title or subtitle is cut to one line instead of pushing the actions aside.
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(title, color = colors.textPrimary, style = GestType.headline, textAlign = TextAlign.Center, maxLines = 1)
                    if (subtitle != null) {
                        Text(subtitle, color = colors.textSecondary, style = GestType.caption, textAlign = TextAlign.Center, maxLines = 1)
                    }
                }
                // The tag stays on the action while it saves, so the spinner replaces the label in
                // place.
                Box(
                    modifier = Modifier
                        .clickable(enabled = canSave && !isSaving, onClick = onSave)
                        .then(if (saveTestTag != null) Modifier.testTag(saveTestTag) else Modifier),
                    contentAlignment = Alignment.Center,
                ) {
                    // The action is clickable only when canSave is true and isSaving is false.
                    // When it can't save, the label dims to 40% alpha; while saving, an 18 dp
                    // spinner replaces the label.
                    if (isSaving) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = colors.ink, strokeWidth = 2.dp)
                    } else {
                        Text(
                            saveLabel,
                            color = colors.ink.copy(alpha = if (canSave) 1f else 0.4f),
                            style = GestType.bodySemibold,
                        )
                    }
                }
            }
            // The header row is in the same scrolling Column as the content, so it scrolls away
            // with the form rather than staying pinned.
            content()
        }
    }
}

/** Uppercase section title above a [GestFormSection], with an optional [icon] in a navy dot. */
@Composable
fun GestFormHeader(title: String, icon: ImageVector? = null) {
    val colors = GestTheme.colors
    Row(
        modifier = Modifier.padding(start = GestSpacing.sm, top = GestSpacing.lg, bottom = GestSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            // The dot uses the fixed GestColor.navyDepth rather than a theme color, with an 11 dp
            // icon tinted signature.
            Box(Modifier.size(22.dp).background(GestColor.navyDepth, CircleShape), contentAlignment = Alignment.Center) {
                Icon(icon, contentDescription = null, tint = colors.signature, modifier = Modifier.size(11.dp))
            }
        }
        // Kotlin's uppercase() without a locale argument is locale-invariant. The 0.4 sp letter
        // spacing is added on top of captionSemibold.
        Text(title.uppercase(), color = colors.textSecondary, style = GestType.captionSemibold.copy(letterSpacing = 0.4.sp), maxLines = 1)
    }
}

/** Raised, outlined group of form rows. */
@Composable
fun GestFormSection(content: @Composable ColumnScope.() -> Unit) {
    val colors = GestTheme.colors
    val shape = RoundedCornerShape(GestRadius.lg)
    // The section adds no padding of its own. Each row brings its own padding, such as the lg
    // padding of GestFormField and of the picker and date rows.
    Column(
        modifier = Modifier.fillMaxWidth().background(colors.surfaceRaised, shape).border(GestBorder.hairline, colors.border, shape),
        content = content,
    )
}

/** Hairline between the rows of a section, inset from the leading edge. */
@Composable
fun GestFormDivider() {
    // Padding comes before height and background, so the line is inset only at the start and runs
    // to the trailing edge at hairline thickness.
    Box(Modifier.fillMaxWidth().padding(start = GestSpacing.lg).height(GestBorder.hairline).background(GestTheme.colors.border))
}

/** Note under a section; [color] marks a warning. */
@Composable
fun GestFormFooter(text: String, color: Color = GestTheme.colors.textSecondary) {
    // The default color is read from the theme at the call site. Passing a color changes only the
    // text color, not the style or padding.
    Text(text, color = color, style = GestType.caption, modifier = Modifier.padding(start = GestSpacing.sm, top = GestSpacing.xs))
}

/** The last failure of the form's action. */
@Composable
fun GestFormError(message: String) {
    val colors = GestTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = GestSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 14 dp icon and the text both use the danger color.
        Icon(Icons.Outlined.ErrorOutline, contentDescription = null, tint = colors.danger, modifier = Modifier.size(14.dp))
        Text(message, color = colors.danger, style = GestType.footnote)
    }
}

/**
 * One-line text input of a section. The [placeholder] shows while the value is empty; the
 * keyboard options only pick the keyboard, the text is not filtered.
 */
@Composable
fun GestFormField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    testTag: String? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    modifier: Modifier = Modifier,
    textAlign: TextAlign = TextAlign.Start,
    singleLine: Boolean = true,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
) {
    val colors = GestTheme.colors
    // textAlign is folded into one style shared by the input text and the placeholder, so both are
    // aligned the same way.
    val style = GestType.body.copy(textAlign = textAlign)
    // BasicTextField draws no box or underline. The 44 dp minimum height and the lg padding on all
    // sides give the row its size.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = singleLine,
        maxLines = maxLines,
        textStyle = style.copy(color = colors.textPrimary),
        cursorBrush = SolidColor(colors.ink),
        keyboardOptions = keyboardOptions,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.lg)
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        decorationBox = { inner ->
            Box {
                // The placeholder is drawn beneath the inner field in the same Box and only while
                // value is empty, so it disappears on the first character whatever the focus. It
                // stays on one line even when the field is multi-line.
                if (value.isEmpty()) Text(placeholder, color = colors.textTertiary, style = style, modifier = Modifier.fillMaxWidth(), maxLines = 1)
                inner()
            }
        },
    )
}

/**
 * Row that opens a menu of [options] (value to title). It shows [value], the current title, and
 * hands the picked option's value to [onSelect].
 */
@Composable
fun GestFormPickerRow(
    label: String?,
    value: String,
    options: List<Pair<String, String>>,
    testTag: String,
    onSelect: (String) -> Unit,
) {
    val colors = GestTheme.colors
    // open is remembered per row, so each row controls only its own menu, and the flag resets when
    // the row leaves composition.
    var open by remember { mutableStateOf(false) }
    // The wrapping Box anchors the DropdownMenu to this row, so the menu opens at the row's
    // position.
    Box {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { open = true }
                .testTag(testTag)
                .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.lg),
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With a label, the label takes the spare width and the value follows it in the
            // secondary color. Without a label, the value takes the weight and the primary color.
            if (label != null) Text(label, color = colors.textPrimary, style = GestType.body, modifier = Modifier.weight(1f), maxLines = 1)
            Text(
                value,
                color = if (label != null) colors.textSecondary else colors.textPrimary,
                style = GestType.body,
                maxLines = 1,
                modifier = if (label != null) Modifier else Modifier.weight(1f),
            )
            Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = null, tint = colors.textSecondary, modifier = Modifier.size(18.dp))
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each item reports the pair's first element, its value, not the shown title, and then
            // closes the menu. Options that share a value each appear and report the same value.
            options.forEach { (optionValue, title) ->
                DropdownMenuItem(text = { Text(title) }, onClick = { onSelect(optionValue); open = false })
            }
        }
    }
}

/**
 * The formatter is built once at file level and shared; DateTimeFormatter is immutable and can be
 * used from any thread. The Italian locale gives abbreviated Italian weekday and month names
 * around a day number without a leading zero and a four-digit year.
 */
private val formDate = DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.ITALIAN)

/** Row showing [date]; a tap opens a date picker limited to [dateRange] (both ends included). */
@Composable
fun GestFormDateRow(
    label: String,
    date: LocalDate,
    dateRange: ClosedRange<LocalDate>,
    testTag: String,
    onDateSelected: (LocalDate) -> Unit,
) {
    val colors = GestTheme.colors
    // Like the picker row, this flag is local to the row and only decides whether the dialog is
    // shown.
    var open by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { open = true }
            .testTag(testTag)
            .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = colors.textPrimary, style = GestType.body, modifier = Modifier.weight(1f))
        Text(
            date.format(formDate),
            color = colors.ink,
            style = GestType.body,
            modifier = Modifier.background(colors.border.copy(alpha = 0.6f), RoundedCornerShape(GestRadius.badge)).padding(horizontal = 10.dp, vertical = GestSpacing.sm),
        )
    }
    // The picker state is created only while the dialog is open, so each opening starts from the
    // current date, not from a selection left over from an earlier opening.
    if (open) {
        // The picker works in UTC midnights, so days go in and come out through UTC.
        val picker = rememberDatePickerState(
            initialSelectedDateMillis = date.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli(),
            selectableDates = object : SelectableDates {
                // A day can be selected when its UTC millis convert back to a LocalDate inside
                // dateRange. ClosedRange.contains checks both ends inclusively, so the first and
                // last days of the range can be picked, while the day after the end cannot.
                override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                    Instant.ofEpochMilli(utcTimeMillis).atZone(ZoneOffset.UTC).toLocalDate() in dateRange
            },
        )
        // Only the confirm button reports a date. Dismissing or pressing Annulla just closes the
        // dialog, and confirming with no selection, when selectedDateMillis is null, also closes
        // without calling onDateSelected.
        DatePickerDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(onClick = {
                    picker.selectedDateMillis?.let {
                        // Converting with UTC, the same zone used to build the millis, returns the
                        // same calendar day. With the device zone at UTC-5, for example, UTC
                        // midnight of day D would fall on the evening of day D-1 and report the
                        // wrong day.
                        onDateSelected(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate())
                    }
                    open = false
                }) { Text("Conferma", color = colors.ink) }
            },
            dismissButton = { TextButton(onClick = { open = false }) { Text("Annulla", color = colors.ink) } },
        ) { DatePicker(state = picker, title = null, showModeToggle = false) }
    }
}
