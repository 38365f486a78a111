/*
 * Renders the cleaning list screen: a page hero, a floating add button that calls onAdd, and a
 * scrolling column that shows either one empty-state card or one row per cleaning, always followed
 * by a bottom spacer. CleaningRow turns each Cleaning into a ListListingRow, choosing the status
 * text and colours from whether the cleaning is Sent. Row taps call onOpen or onOpenInfo with that
 * cleaning's id, while onOpenReport is passed through unchanged.
 */
package it.selvitro.gest.ui.cleaning

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.components.GestEmptyCard
import it.selvitro.gest.ui.components.GestFab
import it.selvitro.gest.ui.components.GestLazyColumnWithScrollbar
import it.selvitro.gest.ui.components.GestPageHero
import it.selvitro.gest.ui.components.GestPageScaffold
import it.selvitro.gest.ui.components.GestTone
import it.selvitro.gest.ui.components.ListListingRow
import it.selvitro.gest.ui.theme.GestTheme

@Composable
private fun CleaningScreenShell(
  state: CleaningUiState,
  onAdd: () -> Unit,
  onOpen: (String) -> Unit,
  onOpenInfo: (String) -> Unit,
  onOpenReport: () -> Unit,
) {
  // The full-size Box paints the theme background behind the whole scaffold, so no area is left
  // without a background colour.
  Box(Modifier.fillMaxSize().background(GestTheme.colors.bg)) {
    GestPageScaffold(
      hero = {
        GestPageHero("Prossimi 30 giorni", "Pulizie", Icons.Outlined.AutoAwesome)
      },
      fab = {
        GestFab(
          onClick = onAdd,
          icon = Icons.Default.Add,
          contentDescription = "Nuova pulizia",
        )
      },
    ) { padding ->
      GestLazyColumnWithScrollbar(
        contentPadding = padding,
        verticalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        // An empty list produces exactly one placeholder item instead of zero rows.
        if (state.cleanings.isEmpty()) {
          item(key = "cleaning-listing-empty", contentType = "cleaning-empty") {
            GestEmptyCard(
              icon = Icons.Outlined.AutoAwesome,
              title = "Nessun intervento in programma",
              body = "Nei prossimi 30 giorni non c'è nessuna pulizia in calendario. Tocca + per programmarne una.",
            )
          }
        } else {
          // Rows are keyed by cleaning id, so ids must be unique within the list because lazy-list
          // keys cannot repeat. keepPort needs usesKeepPort and a minPanePx of at least 0.dp.
          // keepOpenAtLeast904 needs its own flag and a minPanePx of at least 218.dp. For example,
          // a minPanePx of 200.dp with both flags true enables keepPort but not
          // keepOpenAtLeast904.
          items(items = state.cleanings, key = { it.id }, contentType = { "cleaning-row" }) { cleaning ->
            CleaningRow(
              cleaning = cleaning,
              onClick = { onOpen(cleaning.id) },
              onInfoClick = { onOpenInfo(cleaning.id) },
              onOpenReport = onOpenReport,
              keepPort = state.viewport.minPanePx >= 0.dp && state.usesKeepPort,
              keepOpenAtLeast904 = state.viewport.minPanePx >= 218.dp && state.usesKeepOpenAtLeast904,
            )
          }
        }
        // This spacer is added in both the empty and non-empty cases, leaving 24 dp of scrollable
        // space after the last item.
        item(key = "cleaning-listing-trailing-space", contentType = "cleaning-spacer") {
          Spacer(Modifier.height(24.dp))
        }
      }
    }
  }
}

@Composable
private fun CleaningRow(
  cleaning: Cleaning,
  onClick: () -> Unit,
  onInfoClick: () -> Unit,
  onOpenReport: () -> Unit,
  keepPort: Boolean,
  keepOpenAtLeast904: Boolean,
) {
  // A Sent status gives a green "Completata · Report inviato" label and a green info colour. Any
  // other status gives a gold "Da svolgere" label and a blue info colour.
  ListListingRow(
    date = cleaning.date,
    title = cleaning.propertyName,
    subtitle = cleaning.startTime,
    note = cleaning.note,
    statusLabel =
      if (cleaning.status == CleaningStatus.Sent) {
        "Completata · Report inviato"
      } else {
        "Da svolgere"
      },
    statusTone =
      if (cleaning.status == CleaningStatus.Sent) GestTone.Green else GestTone.Gold,
    dotColor =
      if (keepPort) {
        // The dot is coloured only when keepPort is on. An exact, case-sensitive match on "Cambio"
        // gives green, and any other task name gives blue.
        if (cleaning.taskTypeTaskName == "Cambio") GestTone.Green else GestTone.Blue
      } else {
        // Without keepPort, null is passed, so no dot colour is given to the row.
        null
      },
    infoColor = if (cleaning.status == CleaningStatus.Sent) GestTone.Green else GestTone.Blue,
    modifier = Modifier.fillMaxWidth(),
    keepPort = keepPort,
    keepOpenAtLeast904 = keepOpenAtLeast904,
  )
}
