package it.selvitro.gest.ui.listings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.components.GestSectionHeader
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

// Bottom sheet editing the listing's title, description, amenities and house rules.
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun SchedaDatiSheet(
    form: ListingForm,
    onChange: (ListingForm) -> Unit,
    onDone: () -> Unit,
) {
    val colors = GestTheme.colors
    // Skipping the half-expanded state makes the sheet open straight to full height, which the
    // fillMaxSize content below needs.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Swipe-down and back call the same onDone as "Fatto". Every keystroke is already pushed
    // through onChange, so closing the sheet by any route keeps the edits.
    ModalBottomSheet(
        onDismissRequest = onDone,
        sheetState = sheet,
        containerColor = colors.background,
    ) {
        // imePadding keeps the focused field above the keyboard while the column scrolls.
        Column(Modifier.fillMaxSize().navigationBarsPadding().imePadding()) {
            // Background comes before statusBarsPadding so the navy fills the area behind the
            // status bar too.
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(GestColor.navyDepth)
                    .statusBarsPadding()
                    .padding(horizontal = GestSpacing.xl, vertical = GestSpacing.lg),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The empty box offsets "Fatto" so the weighted title sits near the row's centre.
                Box(Modifier.width(48.dp))
                Text("Dati annuncio", color = Color.White, style = GestType.headline, modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
                Text("Fatto", Modifier.clickable(onClick = onDone).testTag("listing-dati-done"), color = Color.White, style = GestType.bodySemibold)
            }
            // Scrolling is applied before padding so the padding scrolls with the fields.
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(GestSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
            ) {
                GestSectionHeader("Dati")
                SheetField(form.title, "Titolo", "listing-edit-title-field", 1) { onChange(form.copy(title = it)) }
                SheetField(form.description, "Descrizione", "listing-edit-description", 3, 6) { onChange(form.copy(description = it)) }
                SheetField(form.amenitiesText, "Dotazioni (separate da virgola)", "listing-edit-amenities", 2, 4) { onChange(form.copy(amenitiesText = it)) }
                // The warning only informs; it does not stop "Fatto" or a dismiss from closing the
                // sheet.
                if (form.title.isBlank()) {
                    Text("Il titolo non può essere vuoto.", color = GestColor.statusCancelled, style = GestType.caption)
                }
                GestSectionHeader("Regole della casa", Modifier.padding(top = GestSpacing.md))
                SheetField(form.houseRules, "Regole della casa", "listing-edit-house-rules", 3, 6) { onChange(form.copy(houseRules = it)) }
            }
        }
    }
}
