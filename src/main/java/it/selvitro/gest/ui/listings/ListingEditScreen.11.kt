package it.selvitro.gest.ui.listings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

@Composable
private fun RuleRow(
    icon: ImageVector?,
    label: String,
    trailing: @Composable () -> Unit,
) {
    val colors = GestTheme.colors
    // Rows stay at least 44dp tall even when the label and controls are shorter.
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp),
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
        verticalArrangement = Arrangement.Center,
    ) {
        // The weight gives the label all the space the trailing content doesn't need. When the
        // trailing content can't fit beside it, FlowRow wraps it onto its own line.
        Row(
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
        ) {
            if (icon != null) {
                // The icon is decorative; screen readers read only the label.
                Icon(icon, null, modifier = Modifier.size(16.dp), tint = colors.signature)
            }
            Text(label, color = colors.textPrimary, style = GestType.body)
        }
        Row(
            modifier = Modifier.align(Alignment.CenterVertically),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
        ) {
            trailing()
        }
    }
}

@Composable
internal fun TimeField(
    time: String,
    label: String,
    onTimeChange: (String) -> Unit,
) {
    val colors = GestTheme.colors
    var open by remember { mutableStateOf(false) }
    Text(
        text = time,
        modifier = Modifier
            .background(colors.background, RoundedCornerShape(8.dp))
            .clickable { open = true }
            .semantics { contentDescription = "$label $time" }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = colors.ink,
        style = GestType.schedaValue(17.0),
    )
    if (open) {
        // Falls back to 15:00 when the current value can't be parsed
        val parts = time.split(":")
        // Hour and minute fall back separately, so "9" opens at 09:00 and "x:30" at 15:30. The
        // state is remembered only while the dialog is shown, so each opening starts from the
        // current time.
        val state = rememberTimePickerState(
            initialHour = parts.getOrNull(0)?.toIntOrNull() ?: 15,
            initialMinute = parts.getOrNull(1)?.toIntOrNull() ?: 0,
            is24Hour = true,
        )
        // Only OK reports a value, zero-padded to "HH:mm" (hour 9, minute 5 gives "09:05").
        // Dismissing or Annulla leaves the time untouched.
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        onTimeChange("%02d:%02d".format(state.hour, state.minute))
                        open = false
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = colors.signature),
                ) {
                    Text("OK")
                }
            },
            dismissButton = {
                TextButton(onClick = { open = false }) {
                    Text("Annulla", color = colors.textTertiary)
                }
            },
            text = { TimePicker(state = state) },
        )
    }
}
