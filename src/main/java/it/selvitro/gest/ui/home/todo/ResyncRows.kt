package it.selvitro.gest.ui.home.todo

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import it.selvitro.gest.ui.home.italianSyncError
import it.selvitro.gest.ui.home.platformDisplayName
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestType

@Composable
internal fun ResyncRows(
    k: TodoKind.Resync,
) {
    LabeledRow("Struttura", k.propertyTitle)
    LabeledRow("Canale", platformDisplayName(k.platform))
    // The row is left out entirely when no sync time is recorded, rather than shown blank.
    k.lastSyncAt?.let { LabeledRow("Ultimo tentativo", hhmm(it)) }
    // The error is translated by italianSyncError and shown as a footnote in the cancelled-status
    // colour.
    k.error?.let {
        Text(
            italianSyncError(it),
            Modifier.padding(GestSpacing.lg),
            GestColor.statusCancelled,
            style = GestType.footnote
        )
    }
}
