package it.selvitro.gest.ui.channels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.components.GestFitText
import it.selvitro.gest.ui.components.icalExportUrl
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestPressable
import kotlinx.coroutines.delay

/**
 * Card export iCal. `URL export iCal` + copia, in **nero inchiostro**.
 * Dopo la copia mostra per 2 secondi la conferma.
 */
@Composable
private fun ExportRow(icalUrl: String) {
    val c = GestTheme.colors
    val clipboard = LocalClipboardManager.current
    var copied by remember { mutableStateOf(false) }
    // Keyed on copied, so the effect restarts only when the flag changes. Another tap while it is
    // already true does not restart the timer, so the confirmation stays for 2 seconds from the
    // first tap. When the flag turns false, the effect runs again and does nothing.
    LaunchedEffect(copied) {
        if (copied) {
            delay(2000)
            copied = false
        }
    }

    Row(
        modifier = Modifier.padding(vertical = GestSpacing.lg, horizontal = GestSpacing.xl),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.lg),
    ) {
        Box(
            modifier = Modifier.size(38.dp).background(GestColor.navyDepth, CircleShape)
                .border(GestBorder.hairline, c.goldEdge, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Outlined.CalendarMonth,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = c.signature,
            )
        }
        // weight(1f) gives the label all width left over, which keeps the copy button at the right
        // edge when the longer confirmation text is shown.
        GestFitText(
            text = if (copied) "URL copiato negli appunti" else "URL export iCal",
            style = GestType.schedaRowLabel,
            color = if (copied) GestColor.statusConfirmed else c.ink,
            modifier = Modifier.weight(1f),
        )
        // The clip comes before background and border, so those draw inside the circle. Tests find
        // the button through its testTag, so renaming the tag breaks them.
        Box(
            modifier = Modifier.size(34.dp).clip(CircleShape)
                .then(
                    if (copied) Modifier.background(GestColor.statusConfirmed.copy(alpha = 0.13f))
                    else Modifier.background(c.navy.copy(alpha = 0.07f)),
                )
                .border(GestBorder.hairline, c.border, CircleShape)
                .gestPressable {
                    // The clipboard receives the value returned by icalExportUrl, not the raw
                    // parameter. The flag is set only after setText returns.
                    clipboard.setText(AnnotatedString(icalExportUrl(icalUrl)))
                    copied = true
                }
                .semantics { contentDescription = "Copia URL export iCal" }
                .testTag("channel-export-copy-button"),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description because the enclosing Box already sets one in its
            // semantics.
            Icon(
                imageVector = if (copied) Icons.Outlined.Check else Icons.Outlined.ContentCopy,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = if (copied) GestColor.statusConfirmed else c.ink,
            )
        }
    }
}
