package it.selvitro.gest.ui.listings.importer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.components.GestFormError
import it.selvitro.gest.ui.components.GestFormField
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

@Composable
private fun AskLink(viewModel: ListingImportViewModel, message: String?) {
    val colors = GestTheme.colors
    // One shape serves both background and border so the fill and the hairline outline share the
    // same 12 dp corners.
    val box = RoundedCornerShape(12.dp)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(GestSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.lg),
    ) {
        // Without a custom message, the prompt depends on whether the listing is new.
        Text(
            text = message ?: when {
                viewModel.isNew -> "Incolla il link dell'annuncio su Airbnb o Booking.com: " +
                    "leggiamo foto e dati e scegli tu cosa prendere."
                else -> "Incolla il link dell'annuncio di questa casa su Airbnb o Booking.com."
            },
            style = GestType.callout,
            color = colors.textPrimary,
        )
        // Tags such as "import-link" and "import-read" are how UI tests find these nodes; renaming
        // one breaks those lookups.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.surfaceRaised, box)
                .border(border = GestBorder.hairline, color = colors.border, shape = box),
        ) {
            // The field keeps no local state: each edit is written to viewModel.link, which also
            // drives the button's enabled flag.
            GestFormField(
                value = viewModel.link,
                onValueChange = { viewModel.link = it },
                placeholder = "https://www.airbnb.it/rooms/\u2026",
                testTag = "import-link",
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Uri,
                    imeAction = ImeAction.Go,
                ),
            )
        }
        Text(
            text = "Sull'annuncio non cambiamo niente: lo leggiamo soltanto.",
            style = GestType.footnote,
            color = colors.textSecondary,
        )
        // Nothing is drawn while error is null, so the spacing between field and button closes up.
        viewModel.error?.let { error ->
            GestFormError(error)
        }
        // Loading is fixed at false because this screen is replaced by Working while a link is
        // read. isNotBlank also keeps the button off for a link of only spaces.
        PrimaryButton(
            text = "Leggi l'annuncio",
            enabled = viewModel.link.isNotBlank(),
            loading = false,
            testTag = "import-read",
            onClick = viewModel::submitLink,
        )
    }
}

@Composable
private fun Working(title: String, detail: String) {
    val colors = GestTheme.colors
    // The spacer and indicator are centered as a group, so title and detail stay just below the
    // spinner.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("import-working"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(GestSpacing.md, Alignment.CenterVertically),
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = colors.ink,
            strokeWidth = 2.dp,
        )
        Text(text = title, style = GestType.callout, color = colors.textPrimary)
        Text(text = detail, style = GestType.footnote, color = colors.textSecondary)
    }
}

@Composable
private fun PreviewList(viewModel: ListingImportViewModel, preview: ImportPreview) {
    val colors = GestTheme.colors
    // Padding goes in contentPadding so the list scrolls edge to edge while the first and last
    // items still keep the xl margin.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("import-preview"),
        contentPadding = PaddingValues(GestSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.lg),
    ) {
        previewListContent(preview, viewModel, colors)
    }
}
