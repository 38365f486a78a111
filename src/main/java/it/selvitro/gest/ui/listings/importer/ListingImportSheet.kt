/*
 * Runs a listing import as a full-screen dialog whose content follows the phase held by a
 * per-sheet view model: asking for a link, loading, reading on the device, previewing with
 * applying, and done. The root composable creates that model under a saveable random key, starts
 * it once and switches the body on its phase. An apply bar and a duplicate-CIN alert read the same
 * state. Preview helpers draw a card per field with choice pills and a three-column photo grid
 * whose taps call back into the model. Shared pieces (Card, Pill, PrimaryButton, OutlineButton)
 * give the import screens one look.
 */
package it.selvitro.gest.ui.listings.importer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.ui.components.GestAsyncPhoto
import it.selvitro.gest.ui.components.GestFormError
import it.selvitro.gest.ui.components.GestFormField
import it.selvitro.gest.ui.components.GestFullScreenDialog
import it.selvitro.gest.ui.components.GestNoticeRow
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestColors
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import java.util.UUID

/**
 * Full-screen dialog that imports a listing from Airbnb / Booking, either as a new house
 * or as an update to an existing one. Owns the [ListingImportViewModel] and shows the
 * content for each import phase.
 */
@Composable
fun ListingImportSheet(
    /** The listing to update, if any. */
    listingId: String?,
    onDismiss: () -> Unit,
    /** Called with the import result from the done screen. */
    onImported: (ImportResult) -> Unit,
) {
    // One ViewModel per open sheet: the saveable random key keeps a reopened sheet from
    // reusing an earlier import's state.
    val request = rememberSaveable { UUID.randomUUID().toString() }
    // The initializer runs only when the store has no model under this key, so the transport and
    // listingId are captured once; a later change of listingId while the sheet stays open does not
    // reach the existing model.
    val importModel: ListingImportViewModel = viewModel(
        key = "listing-import-$request",
        initializer = {
            ListingImportViewModel(
                transport = ApiImportTransport(GestAppGraph.api),
                initialPropertyId = listingId,
            )
        },
    )

    // Starts the import once, when the sheet first composes.
    LaunchedEffect(Unit) { importModel.start() }

    // Theme colours are read once here and reused by the header and the duplicate-CIN alert below.
    val c = GestTheme.colors
    // Closing is blocked while applying; during a device read it cancels the read instead.
    val busy = importModel.phase == ImportPhase.Applying
    // The remember keys rebuild the lambda when busy flips or the callbacks change. The DeviceRead
    // check runs inside the lambda, so it reads the phase at tap time. While reading on the
    // device, a tap cancels the read instead of closing the sheet.
    val close = remember(busy, importModel, onDismiss) {
        { if (!busy) { if (importModel.phase is ImportPhase.DeviceRead) importModel.cancelDeviceRead() else onDismiss() } }
    }

    // The dialog's own dismissal, the system back handler and the header text all get the same
    // close lambda, so none of them can bypass the Applying block or the device-read cancel.
    GestFullScreenDialog(onDismiss = close) {
        BackHandler(onBack = close)
        // The inset paddings keep the header below the status bar and lift the apply bar above the
        // navigation bar and the on-screen keyboard while the link field is focused.
        Column(
            Modifier
                .fillMaxSize()
                .background(c.background)
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding(),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label switches to "Annulla" during a device read, matching what close does
                // then. While busy it is greyed out and its clickable is disabled.
                Text(
                    if (importModel.phase is ImportPhase.DeviceRead) "Annulla" else "Chiudi",
                    color = if (busy) c.textTertiary else c.ink,
                    style = GestType.body,
                    modifier = Modifier
                        .clickable(enabled = !busy, onClick = close)
                        .testTag("import-close"),
                )
                // weight(1f) lets the title take all space left between the two side texts; one
                // line with ellipsis keeps the header height fixed.
                Text(
                    if (importModel.isNew) IMPORT_HOUSE_TITLE else UPDATE_FROM_OTA_TITLE,
                    color = c.textPrimary,
                    style = GestType.headline,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Invisible counterbalance for the Close button so the title centers.
                Text("Chiudi", color = Color.Transparent, style = GestType.body)
            }

            // weight(1f) gives the phase content all height left between the header and the
            // optional apply bar, so the bar stays pinned at the bottom.
            Box(
                Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Exactly one branch renders per phase. Loading and the Preview/Applying pair are
                // matched by equality, the others by type because they carry data (hint, read URL
                // and extractor, result).
                when (val p = importModel.phase) {
                    is ImportPhase.AskLink -> AskLink(importModel, p.hint)
                    // Loading shows only a spinner with fixed copy; there is no way to interrupt
                    // it from here except the close button.
                    ImportPhase.Loading -> Working("Leggo l'annuncio…", "Può volerci fino a un minuto.")
                    is ImportPhase.DeviceRead -> DeviceReader(
                        readUrl = p.readUrl,
                        extractor = p.extractor,
                        onPayload = importModel::deviceReadDone,
                    )
                    // Preview and Applying share the list so it stays visible behind the busy
                    // apply button. If preview is still null the box is simply left empty.
                    ImportPhase.Preview, ImportPhase.Applying -> importModel.preview?.let { PreviewList(importModel, it) }
                    is ImportPhase.Done -> Done(p.result) { onImported(p.result) }
                }
            }

            // Apply bar sits below the content box, only while previewing or applying.
            if (importModel.phase == ImportPhase.Preview || importModel.phase == ImportPhase.Applying) {
                // ApplyBar itself also renders nothing until both preview and plan are available.
                ApplyBar(importModel)
            }
        }
    }

    // The alert sits outside the full-screen dialog's content and shows whenever the model exposes
    // a message. Tapping outside and "Annulla" both call dismissDuplicateCin. "Importa comunque"
    // retries apply with allowDuplicateCin set to true.
    importModel.duplicateCinMessage?.let { message ->
        AlertDialog(
            onDismissRequest = importModel::dismissDuplicateCin,
            confirmButton = {
                TextButton(
                    onClick = { importModel.apply(allowDuplicateCin = true) },
                    modifier = Modifier.testTag("import-duplicate-confirm"),
                ) {
                    Text("Importa comunque", color = c.berry, fontWeight = FontWeight.SemiBold)
                }
            },
            dismissButton = {
                TextButton(onClick = importModel::dismissDuplicateCin) { Text("Annulla", color = c.ink) }
            },
            title = { Text("Casa già presente") },
            text = { Text("$message Se è davvero un'altra casa puoi crearla lo stesso.") },
        )
    }
}

/**
 * Top-level public titles for the header: the first when the model reports a new house, the second
 * when updating an existing one.
 */
const val IMPORT_HOUSE_TITLE = "Importa una casa"
const val UPDATE_FROM_OTA_TITLE = "Aggiorna da Airbnb / Booking"

@Composable
private fun AskLink(viewModel: ListingImportViewModel, message: String?) {
    val colors = GestTheme.colors
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(GestSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.lg),
    ) {
        // Without a custom message, the prompt depends on whether the listing is new.
        Text(
            text = message ?: when {
                // A non-null hint from the AskLink phase replaces both default prompts, so the
                // model can explain why it is asking again.
                viewModel.isNew -> "Incolla il link dell'annuncio su Airbnb o Booking.com: " +
                    "leggiamo foto e dati e scegli tu cosa prendere."
                else -> "Incolla il link dell'annuncio di questa casa su Airbnb o Booking.com."
            },
            style = GestType.callout,
            color = colors.textPrimary,
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.surfaceRaised, shape)
                .border(width = GestBorder.hairline, color = colors.border, shape = shape),
        ) {
            // The field writes every keystroke straight into viewModel.link; the button's enabled
            // state below recomputes from that value on the next composition.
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
        // The model's error appears only when set, between the note and the button.
        viewModel.error?.let { error ->
            GestFormError(error)
        }
        // Enabled only when the link has at least one non-whitespace character. busy is always
        // false because submitting moves the phase away, and this screen is replaced by the
        // Working or DeviceRead content.
        PrimaryButton(
            label = "Leggi l'annuncio",
            enabled = viewModel.link.isNotBlank(),
            busy = false,
            testTag = "import-read",
            onClick = viewModel::submitLink,
        )
    }
}

@Composable
private fun Working(title: String, detail: String) {
    val colors = GestTheme.colors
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

/**
 * Adds preview items in a fixed order: summary card, optional notice, same-CIN card (new houses
 * only), model error, photos (only when there are any), section title, then one row per field.
 * Field items are keyed by field.key; LazyColumn throws if two fields share a key.
 */
private fun LazyListScope.previewListContent(
    preview: ImportPreview,
    model: ListingImportViewModel,
    colors: GestColors,
) {
    item { with(PreviewItemCard(colors, preview, model)) { Content() } }
    preview.notice?.let { notice -> item { with(PreviewNotice(notice, colors)) { Content() } } }
    if (model.isNew) {
        // The same-CIN card is skipped when updating an existing listing, even if the preview
        // carries a match.
        preview.sameCin?.let { sameCin -> item { with(SameCinCard(sameCin, colors, model)) { Content() } } }
    }
    model.error?.let { err -> item { with(PreviewErrorItem(err)) { Content() } } }

    if (preview.photos.isNotEmpty()) {
        item { with(PreviewPhotosItem(model, preview)) { Content() } }
    }
    item { with(PreviewTitleItem(colors)) { Content() } }
    // Each row passes the whole field list plus its index, so the item reads its field by position
    // while the key keeps its state tied to the field across reorders.
    items(preview.fields.size, key = { preview.fields[it].key }) { i ->
        with(PreviewFieldItem(preview.fields, model)) { Content(i) }
    }
}

@Composable
internal fun PhotosSection(model: ListingImportViewModel, preview: ImportPreview) {
    val colors = GestTheme.colors
    // Only photos not already imported can be chosen, so they alone count towards the total and
    // the toggle.
    val selectable = preview.photos.count { !it.alreadyImported }
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Foto", color = colors.textPrimary, style = GestType.title3)
                // Example: 2 chosen out of 5 selectable with 3 already on the listing gives "2
                // scelte su 5 · 3 già nella scheda". The second part is omitted when
                // photosCurrentCount is 0.
                val subtitle = buildString {
                    append("${model.photos.size} scelte su $selectable")
                    if (preview.photosCurrentCount > 0) {
                        append(" · ${preview.photosCurrentCount} già nella scheda")
                    }
                }
                Text(
                    text = subtitle,
                    color = colors.textSecondary,
                    style = GestType.footnote,
                    modifier = Modifier.testTag("import-photos-count"),
                )
            }
            // The all/none toggle is hidden when every photo was already imported. allSelected
            // compares counts only; with 5 selectable and 5 chosen it reads "Nessuna" and tapping
            // calls selectAllPhotos(false).
            if (selectable > 0) {
                val allSelected = model.photos.size == selectable
                val actionLabel = if (allSelected) "Nessuna" else "Tutte"
                Text(
                    text = actionLabel,
                    color = colors.ink,
                    style = GestType.footnoteMedium,
                    modifier = Modifier
                        .clip(CircleShape)
                        .clickable { model.selectAllPhotos(!allSelected) }
                        .padding(GestSpacing.sm)
                        .testTag("import-photos-all"),
                )
            }
        }
        Text(
            text = "Tocca una foto per toglierla o rimetterla. Si aggiungono dopo quelle che hai già.",
            color = colors.textSecondary,
            style = GestType.caption,
        )
        // Griglia a 3 colonne.
        preview.photos.chunked(3).forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Selection is looked up by URL in model.photos, so a tile counts as chosen
                // exactly when its URL is in that collection.
                row.forEach { item ->
                    val selected = item.url in model.photos
                    PhotoTile(
                        photo = item,
                        selected = selected,
                        modifier = Modifier.weight(1f),
                        onClick = { model.togglePhoto(item.url) },
                    )
                }
                // Pads a short last row with empty weighted spacers. With 7 photos the rows are 3,
                // 3 and 1, and the last row gets 2 spacers so its tile keeps a one-third width.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Square tile for one photo: tappable unless already imported, with a scrim and a corner
 * badge that reflect its selected or already-imported state.
 */
@Composable
private fun PhotoTile(
    photo: ImportPhoto,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The tile is square via aspectRatio(1f) and clipped before the clickable, so the ripple
    // follows the rounded corners.
    val colors = GestTheme.colors
    val tileShape = RoundedCornerShape(10.dp)
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .clip(tileShape)
            .clickable(enabled = !photo.alreadyImported, onClick = onClick)
            .semantics(mergeDescendants = false) {
                // Already-imported wins over selected, so a tile in both states is announced as
                // already taken.
                contentDescription = if (photo.alreadyImported) {
                    "Foto già presa"
                } else if (selected) {
                    "Foto scelta"
                } else {
                    "Foto non scelta"
                }
                this.selected = selected
            }
            .testTag("import-photo-${photo.key}"),
        contentAlignment = Alignment.TopStart,
    ) {
        // Layers stack in Box order: the photo first, then any scrim and label, then the badge,
        // which therefore always stays on top.
        GestAsyncPhoto(photo.url, Modifier.fillMaxSize())
        // selected → no scrim; not selected → 60% background scrim; already
        // imported → darker scrim with label "Già presa".
        if (!selected && !photo.alreadyImported) {
            // The unselected scrim uses the theme background at 60% so the photo fades toward the
            // page colour rather than darkening.
            Box(
                Modifier.fillMaxSize().background(colors.background.copy(alpha = 0.6f)),
            )
        }
        if (photo.alreadyImported) {
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)),
            )
            Text(
                "Già presa",
                modifier = Modifier.align(Alignment.BottomStart).padding(6.dp),
                color = Color.White, style = GestType.caption,
            )
        }
        // Corner badge: filled with a check when selected or already imported.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(6.dp)
                .size(22.dp)
                .background(
                    if (selected || photo.alreadyImported) colors.signature
                    else Color.White.copy(alpha = 0.85f),
                    CircleShape,
                )
                .border(1.dp, Color.White, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The check icon has no content description because the tile's semantics already
            // announce the state.
            if (selected || photo.alreadyImported) {
                Icon(
                    Icons.Outlined.Check, null,
                    Modifier.size(14.dp), tint = Color.White,
                )
            }
        }
    }
}

// Draws a single import field: a card with its label, status,
// imported and current values, note, and the choice pills.
@Composable
internal fun FieldRow(
    field: ImportField,
    choice: FieldChoice,
    onChoice: (FieldChoice) -> Unit,
) {
    // Colours are read once; muted and the status helpers below decide which of them each text
    // uses.
    val colors = GestTheme.colors
    // Equal and unsupported fields render their imported value in tertiary text, since there is
    // nothing to choose for them.
    val muted = field.status == FieldStatus.Same || field.status == FieldStatus.Unsupported
    // La descrizione mostra un riassunto, con il bottone «Mostra tutto» per
    // leggere (o confrontare) il testo per intero.
    var expanded by rememberSaveable(field.key) { mutableStateOf(false) }
    // Only the field with key "description" gets the collapse and expand behaviour.
    val isDescription = field.key == "description"
    Card(modifier = Modifier.testTag("import-field-${field.key}")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = field.label,
                style = GestType.footnote,
                color = colors.textSecondary,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = statusLabel(field.status),
                style = GestType.caption,
                color = statusColor(field.status),
            )
        }
        // The imported value is clamped to 4 lines while a description is collapsed; other fields
        // always show in full.
        Text(
            text = field.importedShown,
            style = GestType.body,
            color = if (muted) colors.textTertiary else colors.textPrimary,
            maxLines = if (isDescription && !expanded) 4 else Int.MAX_VALUE,
            overflow = TextOverflow.Ellipsis,
        )
        // The toggle appears only for descriptions longer than 180 characters, whatever line count
        // they wrap to.
        if (isDescription && field.importedShown.length > 180) {
            Text(
                text = if (expanded) "Mostra meno" else "Mostra tutto",
                style = GestType.footnoteMedium,
                color = colors.ink,
                modifier = Modifier.clickable { expanded = !expanded },
            )
        }
        // The current value is shown only when it differs. For a collapsed description it is
        // limited to 2 lines, half the imported preview.
        if (field.status == FieldStatus.Different) {
            Text(
                text = "Ora: ${field.currentShown}",
                style = GestType.footnote,
                color = colors.textSecondary,
                maxLines = if (isDescription && !expanded) 2 else Int.MAX_VALUE,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Unsupported fields get a neutral note colour; any other status shows its note in the
        // pending colour.
        field.note?.let { note ->
            Text(
                text = note,
                style = GestType.caption,
                color = if (field.status == FieldStatus.Unsupported) colors.textSecondary else GestColor.statusPending,
            )
        }
        // Pill pairs depend on status. New offers take or leave empty, with merge relabelling them
        // as add or don't add. Different offers keep or replace. Any choice other than Take
        // highlights the keep or skip pill.
        when (field.status) {
            FieldStatus.New -> Row(
                horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                Pill(
                    label = if (field.merge) "Aggiungi" else "Prendi",
                    selected = choice == FieldChoice.Take,
                    onClick = { onChoice(FieldChoice.Take) },
                    testTag = "import-take-${field.key}",
                )
                Pill(
                    label = if (field.merge) "Non aggiungere" else "Lascia vuoto",
                    selected = choice != FieldChoice.Take,
                    onClick = { onChoice(FieldChoice.Keep) },
                    testTag = "import-skip-${field.key}",
                )
            }
            FieldStatus.Different -> Row(
                horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                Pill(
                    label = "Tieni",
                    selected = choice != FieldChoice.Take,
                    onClick = { onChoice(FieldChoice.Keep) },
                    testTag = "import-keep-${field.key}",
                )
                Pill(
                    label = "Sostituisci",
                    selected = choice == FieldChoice.Take,
                    onClick = { onChoice(FieldChoice.Take) },
                    testTag = "import-replace-${field.key}",
                )
            }
            // Same and Unsupported fields show no pills, so their choice can't be changed here.
            FieldStatus.Same, FieldStatus.Unsupported -> Unit
        }
    }
}

@Composable
private fun ApplyBar(model: ListingImportViewModel) {
    val c = GestTheme.colors
    // Both early returns make the bar render nothing until the model has a preview and a plan.
    val preview = model.preview ?: return
    val plan = model.plan ?: return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.surfaceRaised)
            .padding(horizontal = GestSpacing.xl, vertical = GestSpacing.md),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
    ) {
        // Cases are checked in order: a new house lacking a chosen title blocks first, then an
        // empty plan, then a count summary.
        val summary = when {
            ListingImport.missingTitle(preview, plan) ->
                "Per creare la casa serve il nome: scegli «Prendi» su Nome."
            plan.isEmpty -> "Niente da applicare: scegli almeno un campo o una foto."
            else -> {
                // Null parts are dropped. Example: 3 values and 1 photo for a new house gives "3
                // campi e 1 foto per la casa nuova"; only 2 photos on an existing listing gives "2
                // foto da applicare".
                val parts = listOfNotNull(
                    plan.values.takeIf { it.isNotEmpty() }?.let {
                        if (it.size == 1) "1 campo" else "${it.size} campi"
                    },
                    plan.photos.takeIf { it.isNotEmpty() }?.let {
                        if (it.size == 1) "1 foto" else "${it.size} foto"
                    },
                )
                parts.joinToString(" e ") +
                    if (model.isNew) " per la casa nuova" else " da applicare"
            }
        }
        Text(
            summary,
            color = c.textSecondary,
            style = GestType.footnote,
            modifier = Modifier.testTag("import-summary"),
        )

        // The label shows progress while applying. Enabled comes from canApply, and busy keeps the
        // button filled but not clickable, so a second tap during Applying does nothing.
        PrimaryButton(
            label = when {
                model.phase == ImportPhase.Applying -> "Applico…"
                model.isNew -> "Crea la casa"
                else -> "Applica"
            },
            enabled = model.canApply,
            busy = model.phase == ImportPhase.Applying,
            testTag = "import-apply",
        ) { model.apply() }
    }
}

@Composable
private fun Done(result: ImportResult, onFinish: () -> Unit) {
    val c = GestTheme.colors
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(GestSpacing.xxl)
            .testTag("import-done"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(GestSpacing.lg, Alignment.CenterVertically),
    ) {
        Icon(
            Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = GestColor.statusConfirmed,
        )
        // The headline text comes from ListingImport.resultText.
        Text(
            ListingImport.resultText(result),
            color = c.textPrimary,
            style = GestType.title3,
            textAlign = TextAlign.Center,
        )
        // The failed-photo line shows only when there is no warning, so a warning row replaces it.
        // photosFailed 1 gives the singular sentence and 2 gives "2 foto non sono arrivate.".
        if (result.photosFailed > 0 && result.warning == null) {
            Text(
                if (result.photosFailed == 1) "1 foto non è arrivata."
                else "${result.photosFailed} foto non sono arrivate.",
                color = c.textSecondary,
                style = GestType.footnote,
            )
        }
        result.warning?.let {
            GestNoticeRow(Icons.Outlined.WarningAmber, it, GestColor.statusPending)
        }
        // Caps the button at 460 dp so it doesn't stretch across wide screens. The label says
        // "Apri la casa" when the result created a house and "Fine" otherwise; both call onFinish.
        Box(modifier = Modifier.widthIn(max = 460.dp)) {
            PrimaryButton(
                label = if (result.created) "Apri la casa" else "Fine",
                enabled = true,
                busy = false,
                testTag = "import-done-button",
                onClick = onFinish,
            )
        }
    }
}

// ── Pieces ────────────────────────────────────────────────────────────────

private fun statusLabel(s: FieldStatus): String = when (s) {
    // Each status maps to one fixed Italian badge label shown beside the field name.
    FieldStatus.New -> "Nuovo"
    FieldStatus.Different -> "Diverso"
    FieldStatus.Same -> "Uguale"
    FieldStatus.Unsupported -> "Non si salva"
}

@Composable
private fun statusColor(s: FieldStatus): Color = when (s) {
    FieldStatus.New -> GestColor.statusConfirmed
    FieldStatus.Different -> GestColor.statusPending
    FieldStatus.Same -> GestTheme.colors.textTertiary
    FieldStatus.Unsupported -> GestTheme.colors.textTertiary
}

@Composable
internal fun Card(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val colors = GestTheme.colors
    val shape = RoundedCornerShape(GestRadius.lg)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.surfaceRaised, shape)
            .border(GestBorder.hairline, colors.border, shape)
            .padding(GestSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
    ) { content() }
}

@Composable
internal fun Pill(
    label: String,
    selected: Boolean,
    testTag: String,
    onClick: () -> Unit,
) {
    val colors = GestTheme.colors
    // Modifier order matters: clip comes before background so the fill is rounded, and clickable
    // comes before padding so the whole padded chip is the touch target. selected is also exposed
    // to accessibility.
    Text(
        text = label,
        style = GestType.footnoteMedium,
        color = if (selected) Color.White else colors.ink,
        modifier = Modifier
            .clip(CircleShape)
            .background(if (selected) colors.navy else androidx.compose.ui.graphics.Color.Transparent)
            .border(GestBorder.hairline, if (selected) colors.navy else colors.border, CircleShape)
            .clickable(onClick = onClick)
            .semantics { this.selected = selected }
            .testTag(testTag)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

@Composable
private fun PrimaryButton(
    label: String,
    enabled: Boolean,
    busy: Boolean,
    testTag: String,
    onClick: () -> Unit,
) {
    val colors = GestTheme.colors
    // The fill stays navy while busy even if enabled is false, so a running action doesn't look
    // disabled. Taps are accepted only when enabled and not busy.
    val active = enabled || busy
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(RoundedCornerShape(GestRadius.lg))
            .background(if (active) colors.navy else colors.textTertiary.copy(alpha = 0.5f))
            .clickable(enabled = enabled && !busy, onClick = onClick)
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
        ) {
            // When busy, a small white spinner is placed before the label in the same row.
            if (busy) CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
                color = androidx.compose.ui.graphics.Color.White,
            )
            Text(
                text = label,
                style = GestType.bodySemibold,
                color = androidx.compose.ui.graphics.Color.White,
            )
        }
    }
}

// Full-width button with an ink outline and a centred label.
@Composable
internal fun OutlineButton(label: String, testTag: String, onClick: () -> Unit) {
    val c = GestTheme.colors
    // Clipping and border use the same rounded shape, so the ripple and outline match. The button
    // is at least 44 dp tall.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(GestRadius.lg))
            .border(1.dp, c.ink, RoundedCornerShape(GestRadius.lg))
            .clickable(onClick = onClick)
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, style = GestType.bodyMedium, color = c.ink)
    }
}
