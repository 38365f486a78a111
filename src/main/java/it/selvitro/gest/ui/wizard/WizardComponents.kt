/*
 * Compose building blocks for a multi-step registration wizard: a step indicator, a labelled
 * single-line text field, primary and secondary buttons, a channel badge, a code cell and a status
 * row. They share WizardNavy and the WizardInk colours for accents and borders, and they size text
 * through wizardSans. Callers pass all content and state in as parameters. The only local state is
 * the focus tracking inside WizardField. Interactive and key text elements carry test tags for UI
 * tests.
 */
package it.selvitro.gest.ui.wizard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.WizardInk

/**
 * Read once at top level from GestColor.light; every component below uses it for accent text,
 * selected borders and filled shapes.
 */
val WizardNavy = GestColor.light.navy

// Plain sans-serif text style shared by the wizard components.
fun wizardSans(size: Int, weight: FontWeight = FontWeight.Normal): TextStyle =
    TextStyle(fontSize = size.sp, fontWeight = weight, fontFamily = FontFamily.SansSerif)

/**
 * Renders numbered circles joined by connectors, with step as the zero-based current index.
 * Circles before step are filled navy with a check, the circle at step gets a thicker navy outline
 * and a bold number, and later circles are faint. Example with 3 labels and step 1: circle 1 is
 * checked, the connector into circle 2 is navy, circle 2 is outlined, and the connector into
 * circle 3 uses the line colour. Any step of labels.size or more shows every circle checked and
 * drops the caption.
 */
@Composable
fun WizardStepper(labels: List<String>, step: Int) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.semantics(mergeDescendants = false) {
            // The range check keeps labels[step] from being read when the wizard is past its last
            // step.
            contentDescription = if (step < labels.size) {
                "Passo ${step + 1} di ${labels.size}: ${labels[step]}"
            } else {
                "Registrazione completata"
            }
        },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            labels.indices.forEach { index ->
                if (index > 0) {
                    // The connector before a circle turns navy once that circle is reached, so the
                    // line leading into the current step is already coloured. The weight splits
                    // the row's leftover width equally among connectors.
                    Box(Modifier.weight(1f).height(1.dp).background(if (index <= step) WizardNavy else WizardInk.line))
                }
                Box(
                    modifier = Modifier
                        .size(26.dp)
                        .clip(CircleShape)
                        .background(if (index < step) WizardNavy else WizardInk.card)
                        .border(
                            width = if (index == step) 1.6.dp else 1.dp,
                            color = if (index <= step) WizardNavy else WizardInk.line,
                            shape = CircleShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Only completed steps swap the number for a white check on the navy fill.
                    if (index < step) {
                        Icon(Icons.Filled.Check, null, Modifier.size(12.dp), tint = androidx.compose.ui.graphics.Color.White)
                    } else {
                        Text(
                            "${index + 1}",
                            color = if (index == step) WizardNavy else WizardInk.faint,
                            style = wizardSans(11, if (index == step) FontWeight.SemiBold else FontWeight.Normal),
                        )
                    }
                }
            }
        }
        // The visible caption repeats the accessibility text, but only while step is a valid
        // index.
        if (step < labels.size) {
            Text(
                "Passo ${step + 1} di ${labels.size} · ${labels[step]}",
                modifier = Modifier.testTag("wizard-step-label"),
                color = WizardInk.muted,
                style = wizardSans(13, FontWeight.Medium),
            )
        }
    }
}

/**
 * A controlled field: it shows value and reports edits through onChange, so the caller must store
 * and pass back the new text or typing has no visible effect. The border thickens and turns navy
 * while the text field has focus. Trailing content sits after the text in the same bordered row,
 * and the tag is applied to the text field itself.
 */
@Composable
fun WizardField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    tag: String,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    options: KeyboardOptions = KeyboardOptions.Default,
    isPassword: Boolean = false,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // remember keeps one interaction source across recompositions; a fresh one each time would
    // drop the focus state the border depends on.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start, modifier = modifier) {
        Text(label, color = WizardNavy, style = wizardSans(14, FontWeight.Medium))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .background(WizardInk.card, RoundedCornerShape(10.dp))
                .border(
                    width = if (focused) 1.5.dp else 1.dp,
                    color = if (focused) WizardNavy else WizardInk.line,
                    shape = RoundedCornerShape(10.dp),
                )
                .padding(horizontal = 16.dp),
        ) {
            // The weight gives the text whatever width the trailing content leaves, and singleLine
            // keeps the row at its minimum height.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier.weight(1f).padding(vertical = 14.dp).testTag(tag),
                textStyle = wizardSans(17).copy(color = WizardNavy),
                keyboardOptions = options,
                singleLine = true,
                visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
                interactionSource = source,
                cursorBrush = SolidColor(WizardNavy),
                decorationBox = { inner ->
                    Box(Modifier.fillMaxWidth()) {
                        // The placeholder is drawn beneath the inner text only while value is
                        // empty. inner() must always run, or the field would show no text or
                        // cursor.
                        if (value.isEmpty()) {
                            Text(placeholder, color = WizardInk.faint, style = wizardSans(17))
                        }
                        inner()
                    }
                },
            )
            trailing()
        }
    }
}

/**
 * Tapping does nothing while loading or disabled, but the dimming follows enabled alone, so a
 * loading button stays fully opaque with its spinner. Clip comes before background and clickable
 * so the fill and the touch feedback keep the rounded corners, and padding comes after clickable
 * so the padded area is tappable.
 */
@Composable
fun WizardPrimaryButton(
    title: String,
    enabled: Boolean,
    loading: Boolean,
    tag: String = "wizard-continue",
    width: Dp = 150.dp,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .widthIn(min = width)
            .heightIn(min = 54.dp)
            .alpha(if (enabled) 1f else 0.35f)
            .clip(RoundedCornerShape(8.dp))
            .background(WizardNavy)
            .clickable(enabled = enabled && !loading, onClick = onClick)
            .padding(horizontal = 24.dp)
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner replaces the title, so the button keeps its minimum size while waiting.
        if (loading) {
            CircularProgressIndicator(Modifier.size(20.dp), androidx.compose.ui.graphics.Color.White, strokeWidth = 2.dp)
        } else {
            Text(title, color = androidx.compose.ui.graphics.Color.White, style = wizardSans(17, FontWeight.SemiBold))
        }
    }
}

/**
 * Outlined counterpart of the primary button with no loading state; it dims to 0.4 alpha and
 * ignores taps when disabled.
 */
@Composable
fun WizardSecondaryButton(title: String, enabled: Boolean = true, tag: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .widthIn(min = 110.dp)
            .heightIn(min = 54.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(RoundedCornerShape(8.dp))
            .background(WizardInk.card)
            .border(1.dp, WizardNavy, RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp)
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        Text(title, color = WizardNavy, style = wizardSans(17, FontWeight.Medium))
    }
}

/**
 * A filled circle in the colour GestColor.platform gives for channel, showing the first character
 * of wizardChannelName(channel), or nothing if that name is empty. The font size is 46% of the
 * diameter, truncated: the default 34 dp gives 15.64, so 15 sp.
 */
@Composable
fun ChannelMark(channel: String, size: Dp = 34.dp) {
    Box(
        modifier = Modifier.size(size).background(GestColor.platform(channel), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            wizardChannelName(channel).take(1),
            color = androidx.compose.ui.graphics.Color.White,
            style = wizardSans((size.value * 0.46f).toInt(), FontWeight.SemiBold),
        )
    }
}

/**
 * One cell of a code entry row; the caller's modifier sets its width. highlighted thickens the
 * border and turns it navy.
 */
@Composable
fun CodeBox(digit: String, highlighted: Boolean, modifier: Modifier) {
    Box(
        modifier = modifier
            .heightIn(min = 56.dp)
            .background(WizardInk.card, RoundedCornerShape(10.dp))
            .border(
                width = if (highlighted) 1.6.dp else 1.dp,
                color = if (highlighted) WizardNavy else WizardInk.line,
                shape = RoundedCornerShape(10.dp),
            ),
        contentAlignment = Alignment.Center,
    ) { Text(digit, color = WizardNavy, style = wizardSans(24, FontWeight.SemiBold)) }
}

/**
 * status is three-way: null means in progress and shows a navy ring with a spinner, true shows a
 * check on navy, and false shows an exclamation mark on the cancelled colour. detail, when given,
 * follows the text after a middle dot.
 */
@Composable
fun ProgressRow(status: Boolean?, text: String, detail: String? = null, detailTag: String? = null) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(18.dp)) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(
                    when (status) {
                        null -> androidx.compose.ui.graphics.Color.Transparent
                        true -> WizardNavy
                        false -> GestColor.statusCancelled
                    },
                )
                .then(if (status == null) Modifier.border(1.5.dp, WizardNavy, CircleShape) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            when (status) {
                true -> Icon(Icons.Filled.Check, null, Modifier.size(18.dp), tint = androidx.compose.ui.graphics.Color.White)
                false -> Icon(Icons.Filled.PriorityHigh, null, Modifier.size(18.dp), tint = androidx.compose.ui.graphics.Color.White)
                null -> CircularProgressIndicator(Modifier.size(16.dp), WizardNavy, strokeWidth = 2.dp)
            }
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // fill = false lets long text wrap and leave room for the detail without stretching
            // short text across the row.
            Text(text, modifier = Modifier.weight(1f, fill = false), color = WizardNavy, style = wizardSans(18, FontWeight.Medium))
            if (detail != null) {
                // A null detailTag becomes an empty test tag through orEmpty.
                Text("· $detail", modifier = Modifier.testTag(detailTag.orEmpty()), color = WizardInk.muted, style = wizardSans(16))
            }
        }
    }
}
