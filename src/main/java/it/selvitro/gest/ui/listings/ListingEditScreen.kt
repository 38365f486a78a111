/*
 * Shows the edit screen for one property. ListingEditScreen gets a ListingEditViewModel keyed by
 * the property id, starts it, and switches on its state: a loading view, a status page, or the
 * editable Scheda. Scheda reads the loaded ListingDetailDTO and the ListingForm draft. Every
 * control writes back by assigning a changed copy of that form to vm.form. Photos, saving, status
 * changes and imports go through view-model calls, while dialogs and sheets open from local flags.
 * The remaining private composables are small cards, rows, steppers and fields that take a value
 * plus a callback and hold no state beyond open, expanded or drag flags.
 */
package it.selvitro.gest.ui.listings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.FolderOff
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.ui.components.GestLoadingView
import it.selvitro.gest.ui.components.GestStatusView
import it.selvitro.gest.ui.shell.GestNoOrgStatusView
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.outlined.Bathtub
import androidx.compose.material.icons.outlined.Bed
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import it.selvitro.gest.data.model.ListingDetailDTO
import it.selvitro.gest.ui.components.GestAsyncPhoto
import it.selvitro.gest.ui.components.GestFitText
import it.selvitro.gest.ui.components.GestWebSheet
import it.selvitro.gest.ui.components.listingStatusBadgeLabel
import it.selvitro.gest.ui.listings.importer.ImportResult
import it.selvitro.gest.ui.listings.importer.ListingImportSheet
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestType
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import it.selvitro.gest.data.model.PhotoDTO
import kotlin.math.roundToInt
import androidx.compose.foundation.Canvas
import androidx.compose.material.icons.outlined.Add
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.KeyboardCapitalization
import it.selvitro.gest.ui.theme.gestDepth
import it.selvitro.gest.ui.theme.gestPressable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import kotlin.ranges.IntRange
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.Home
import it.selvitro.gest.ui.components.GestSectionHeader
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState

// ─────────────────────────────────────────────────────────────────────────────
// Struttura
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun ListingEditScreen(propertyId: String, onBack: () -> Unit) {
    // The key includes the property id, so each property gets its own view-model instance in the
    // owner's store. Opening a second listing therefore never reuses the draft of the first.
    val vm = viewModel<ListingEditViewModel>(
        key = "listing-$propertyId",
        factory = viewModelFactory {
            // The factory runs only when no view model exists yet under that key. It builds the
            // view model from the shared GestAppGraph.api and the id this screen was opened with.
            initializer { ListingEditViewModel(GestAppGraph.api, propertyId) }
        },
    )
    // Keyed on Unit, so start() runs once when the screen enters composition and not again on
    // recomposition. It runs again only if the screen leaves and re-enters composition.
    LaunchedEffect(Unit) { vm.start() }

    val c = GestTheme.colors
    Box(Modifier.fillMaxSize().background(c.background)) {
        // The listing and the form are read once per recomposition. The Loaded branch below
        // therefore checks and uses the same pair of values.
        val listing = vm.listing
        val form = vm.form
        // Each state maps to exactly one full-screen view. Only Offline, Error and NoOrg offer a
        // retry, and all three retry through vm::load.
        when (val st = vm.state) {
            ListingEditState.Loading -> GestLoadingView(message = "Caricamento…")
            ListingEditState.NotFound -> Box(Modifier.padding(top = 48.dp).statusBarsPadding()) {
                GestStatusView(
                    Icons.Outlined.FolderOff,
                    "Struttura non trovata",
                    "Questa struttura non esiste più o non appartiene alla tua organizzazione.",
                )
            }
            // The 48dp top padding plus the status-bar inset keeps the status view clear of the
            // floating back button drawn at the end of the outer Box.
            ListingEditState.Offline -> Box(Modifier.padding(top = 48.dp).statusBarsPadding()) {
                GestStatusView(
                    Icons.Outlined.WifiOff, "Nessuna connessione",
                    "Non è stato possibile raggiungere il server. Controlla la connessione e riprova.",
                    actionTitle = "Riprova", onAction = vm::load,
                )
            }
            is ListingEditState.Error -> Box(Modifier.padding(top = 48.dp).statusBarsPadding()) {
                GestStatusView(
                    Icons.Outlined.WarningAmber, "Impossibile caricare la struttura",
                    st.message, actionTitle = "Riprova", onAction = vm::load,
                )
            }
            is ListingEditState.NoOrg -> Box(Modifier.padding(top = 48.dp).statusBarsPadding()) {
                // vm::load is passed for both of the first two callbacks. Logout is delegated to
                // the app-wide auth object rather than to the view model.
                GestNoOrgStatusView(
                    st.message,
                    vm::load,
                    vm::load,
                    onLogout = { GestAppGraph.auth.logout() },
                )
            }
            // Loaded can be reported while listing or form is still null. In that case a plain
            // loading view is shown instead of the sheet, so Scheda always receives non-null data.
            ListingEditState.Loaded -> {
                if (listing != null && form != null) {
                    Scheda(vm = vm, dto = listing, f = form, onBack = onBack)
                } else {
                    GestLoadingView()
                }
            }
        }

        // Pulsante indietro fluttuante (presente anche negli stati bloccanti)
        if (vm.state !is ListingEditState.Loaded) {
            // The floating back button is drawn only for the non-Loaded states, because Scheda
            // draws its own top bar with a back button. Showing both would stack two buttons.
            Box(Modifier.statusBarsPadding().padding(GestSpacing.lg)) {
                CircleButton(Icons.AutoMirrored.Filled.ArrowBack, "Indietro", "back", onBack)
            }
        }
    }
}

// ---- Scheda ----

@Composable
private fun Scheda(vm: ListingEditViewModel, dto: ListingDetailDTO, f: ListingForm, onBack: () -> Unit) {
    // Lays out the editable sheet and owns the flags for its sheets and dialogs. The flags use
    // rememberSaveable, so an open dialog or sheet survives rotation and process recreation. All
    // edits go through vm.form = f.copy(...), using the form f passed in for this recomposition.
    val c = GestTheme.colors
    // previewUrl doubles as a flag: a non-null value opens the web preview sheet, and setting it
    // back to null closes it.
    val showDati = rememberSaveable { mutableStateOf(false) }
    val previewUrl = rememberSaveable { mutableStateOf<String?>(null) }
    val showNotPublic = rememberSaveable { mutableStateOf(false) }
    val showConfirm = rememberSaveable { mutableStateOf(false) }
    val showImport = rememberSaveable { mutableStateOf(false) }
    val showSaveFirst = rememberSaveable { mutableStateOf(false) }

    // A Box layers the floating top bar and the dialogs above the scrolling column. The column's
    // imePadding keeps focused fields above the keyboard.
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding(),
            horizontalAlignment = Alignment.Start,
        ) {
            // The header image is the first photo in the current order. Moving a photo to index 0
            // in PhotosCard therefore changes the header as well.
            GestAsyncPhoto(vm.photos.firstOrNull()?.url, Modifier.fillMaxWidth().height(260.dp))
            Column(
                Modifier.padding(horizontal = GestSpacing.xl).padding(top = GestSpacing.xl, bottom = GestSpacing.xxxl).navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(GestSpacing.xl),
                horizontalAlignment = Alignment.Start,
            ) {
                // Titolo + badge stato (pill, testo bianco)
                Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.sm), horizontalAlignment = Alignment.Start) {
                    // A blank title (empty or spaces only) falls back to "Struttura", so the
                    // header never renders empty. The last argument is passed through to
                    // GestFitText.
                    GestFitText(f.title.ifBlank { "Struttura" }, GestType.schedaTitle, c.ink, Modifier, 0.9f)
                    // The badge colour depends only on isLiveStatus. The signature colour marks a
                    // live listing; every other status gets the shared default status colour.
                    val live = isLiveStatus(dto.status)
                    Text(
                        text = listingStatusBadgeLabel(dto.status).uppercase(),
                        modifier = Modifier
                            .background(if (live) c.signature else GestColor.statusDefault, CircleShape)
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        color = Color.White,
                        style = GestType.micro.copy(letterSpacing = 0.8.sp),
                    )
                }

                // 1. Prezzi
                SchedaCard("Prezzi") {
                    // Each price row keeps its raw text in the form; no number parsing happens
                    // here. Typing "12,5" stores exactly "12,5" in pricePerNightText.
                    PriceRow("Prezzo a notte", f.pricePerNightText, "listing-edit-price-field") { vm.form = f.copy(pricePerNightText = it) }
                    Divider()
                    PriceRow("Pulizie", f.cleaningFeeText, "listing-edit-cleaning-fee-field") { vm.form = f.copy(cleaningFeeText = it) }
                    Divider()
                    PriceRow("Tassa di soggiorno", f.touristTaxText, "listing-edit-tourist-tax-field") { vm.form = f.copy(touristTaxText = it) }
                    Divider()
                    PriceRow("Ospite extra", f.extraGuestFeeText, "listing-edit-extra-guest-fee-field") { vm.form = f.copy(extraGuestFeeText = it) }
                    Divider()
                    // The threshold steps inside 0..30. StepperRow only enables or disables its
                    // buttons and does not clamp, so the range is kept by the button state alone.
                    StepperRow("Soglia ospite extra", f.extraGuestThreshold, 0..30) { vm.form = f.copy(extraGuestThreshold = it) }
                }

                // 2. Capienza (capacity)
                SchedaCard("Capienza") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Guests step within 1..50, bedrooms within 0..30 and bathrooms within
                        // 0..20. With guests at 1, the minus button is disabled, so a listing
                        // cannot be stepped down to zero guests here.
                        CapacityTile(Icons.Outlined.Group, f.guests, "ospite", "ospiti", 1..50, Modifier.weight(1f)) { vm.form = f.copy(guests = it) }
                        Box(Modifier.width(GestBorder.hairline).height(96.dp).background(c.border))
                        CapacityTile(Icons.Outlined.Bed, f.bedrooms, "camera", "camere", 0..30, Modifier.weight(1f)) { vm.form = f.copy(bedrooms = it) }
                        Box(Modifier.width(GestBorder.hairline).height(96.dp).background(c.border))
                        CapacityTile(Icons.Outlined.Bathtub, f.bathrooms, "bagno", "bagni", 0..20, Modifier.weight(1f)) { vm.form = f.copy(bathrooms = it) }
                    }
                    Divider()
                    // Beds have their own stepper row, separate from the bedroom tile. The two
                    // counts are edited independently in the range 0..60.
                    StepperRow("Letti", f.beds, 0..60) { vm.form = f.copy(beds = it) }
                }

                // 3. Regole (rules): check-in, check-out, soggiorno min/max, cancellazione, prenotazione
                SchedaCard("Regole") {
                    // Check-in window (from – by) and check-out time, each a TimeField.
                    RuleRow(Icons.Outlined.Schedule, "Check-in") { SchedaTimeRow(f, vm, c) }
                    Divider()
                    RuleRow(Icons.Outlined.Schedule, "Check-out") { SchedaCheckOutField(f, vm) }
                    Divider()
                    // The minimum stay cannot be stepped below one night. Its value also sets the
                    // lower end of the maximum-stay range below.
                    StepperRow("Soggiorno minimo (notti)", f.minStay, 1..90) { vm.form = f.copy(minStay = it) }
                    Divider()
                    ToggleRow("Soggiorno massimo", f.hasMaxStay) { vm.form = f.copy(hasMaxStay = it) }
                    // The lower bound follows the minimum stay, never less than 1. With minStay 3
                    // the range is 3..365, so minus is disabled once maxStay reaches 3. The row
                    // disappears entirely while hasMaxStay is off.
                    if (f.hasMaxStay) StepperRow("Fino a (notti)", f.maxStay, maxOf(f.minStay, 1)..365) { vm.form = f.copy(maxStay = it) }
                    Divider()
                    RuleRow(null, "Cancellazione") {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
                            // The three policy keys are fixed here, and their display text comes
                            // from cancellationOptions through optionLabel. Tapping a pill stores
                            // the raw key, such as "moderate", in the form.
                            listOf("flexible", "moderate", "strict").forEach { p ->
                                val sel = f.cancellationPolicy == p
                                Text(
                                    optionLabel(cancellationOptions, p),
                                    modifier = Modifier.defaultMinSize(minHeight = 44.dp).background(if (sel) c.signature else c.tinted, CircleShape).clickable { vm.form = f.copy(cancellationPolicy = p) }.padding(horizontal = 12.dp, vertical = 7.dp),
                                    color = if (sel) Color.White else c.ink,
                                    style = GestType.subHeadline.copy(fontWeight = FontWeight.Bold),
                                )
                            }
                        }
                    }
                    Divider()
                    RuleRow(null, "Prenotazione") {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
                            // Each pair holds a stored key and its Italian label. Only the key
                            // ("instant" or "request") is written to bookingMode.
                            listOf("instant" to "Immediata", "request" to "Su richiesta").forEach { (mode, label) ->
                                val sel = f.bookingMode == mode
                                Text(
                                    label,
                                    modifier = Modifier.defaultMinSize(minHeight = 44.dp).background(if (sel) c.signature else c.tinted, CircleShape).clickable { vm.form = f.copy(bookingMode = mode) }.padding(horizontal = 12.dp, vertical = 7.dp),
                                    color = if (sel) Color.White else c.ink,
                                    style = GestType.subHeadline.copy(fontWeight = FontWeight.Bold),
                                )
                            }
                        }
                    }
                }

                // Sezioni avanzate
                AdvancedSections(f) { transform -> vm.form = transform(f) }

                // Galleria
                PhotosCard(vm)

                // CTA
                Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.md), horizontalAlignment = Alignment.Start) {
                    // Server-side save and status errors come first, followed by the client-side
                    // messages from validationMessages(f). Each message shows as its own red
                    // footnote.
                    for (msg in listOfNotNull(vm.saveErrorMessage, vm.statusErrorMessage) + validationMessages(f)) {
                        Text(msg, color = GestColor.statusCancelled, style = GestType.footnote)
                    }
                    // The save button exists only while the draft differs from what was loaded. It
                    // stays disabled while listingCanSubmit rejects the form or a save is already
                    // running.
                    AnimatedVisibility(visible = vm.isDirty) {
                        Cta("Salva modifiche", prominent = true, enabled = listingCanSubmit(f) && !vm.isSaving, loading = vm.isSaving, testTag = "listing-edit-save-button") { vm.save() }
                    }
                    // Import: con modifiche non salvate chiede prima di salvare.
                    ImportAction { if (vm.isDirty) showSaveFirst.value = true else showImport.value = true }
                    // The same button either publishes or pauses, chosen by canPublish on the
                    // loaded status. It only opens the confirmation dialog; the status change
                    // itself happens there.
                    val label = if (canPublish(dto.status)) "Pubblica" else "Metti in pausa"
                    Cta(label, prominent = false, enabled = !vm.isChangingStatus, loading = vm.isChangingStatus, testTag = "listing-edit-status-button") { showConfirm.value = true }
                }
            }
        }

        // Top bar flottante (indietro + azioni, cerchi).
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(GestSpacing.lg), verticalAlignment = Alignment.CenterVertically) {
            // The top bar sits over the header photo. A weighted empty Box pushes the preview and
            // data buttons to the right edge.
            CircleButton(Icons.AutoMirrored.Filled.ArrowBack, "Indietro", "back", onBack)
            Box(Modifier.weight(1f))
            CircleButton(Icons.Outlined.Visibility, "Mostra come lo vede l'ospite", "listing-edit-preview") {
                // guestPreviewUrl returns null when no guest-facing page is available. In that
                // case the "not public" dialog opens instead of the web sheet.
                val url = guestPreviewUrl(dto)
                if (url != null) previewUrl.value = url else showNotPublic.value = true
            }
            Box(Modifier.width(GestSpacing.md))
            CircleButton(Icons.Outlined.Edit, "Modifica dati annuncio", "listing-edit-dati") { showDati.value = true }
        }

        if (showImport.value) {
            // After a successful import the sheet closes first, then the view model reloads. The
            // sheet result itself is not read here.
            ListingImportSheet(
                listingId = dto.id,
                onDismiss = { showImport.value = false },
                onImported = { result: ImportResult ->
                    showImport.value = false
                    vm.reloadAfterImport()
                },
            )
        }

        if (showSaveFirst.value) {
            // The dialog only explains why the import is blocked and closes. It offers no button
            // that saves and then imports.
            AlertDialog(
                onDismissRequest = { showSaveFirst.value = false },
                confirmButton = { TextButton({ showSaveFirst.value = false }) { Text("Ho capito", color = c.inkSoft) } },
                title = { Text("Hai modifiche non salvate") },
                text = { Text("Le modifiche non salvate andrebbero perse: salva l'annuncio e poi importa. L'earder aggregato verrà applicato ai dati in rete.") },
            )
        }

        if (showDati.value) {
            // The data sheet edits the same draft. Every change is assigned straight to vm.form,
            // and closing the sheet only clears the flag; it discards nothing.
            SchedaDatiSheet(form = f, onChange = { vm.form = it }, onDone = { showDati.value = false })
        }

        // The sheet stays open as long as previewUrl is non-null, and its close callback resets
        // the URL to null.
        previewUrl.value?.let { url ->
            GestWebSheet(url = url, onClose = { previewUrl.value = null })
        }

        if (showNotPublic.value) {
            AlertDialog(
                onDismissRequest = { showNotPublic.value = false },
                confirmButton = { TextButton({ showNotPublic.value = false }) { Text("Ho capito", color = c.inkSoft) } },
                title = { Text("Struttura non pubblica") },
                text = { Text("Renditi disponibile e pubblica l'annuncio per vedere l'anteprima dell'ospite.") },
            )
        }

        if (showConfirm.value) {
            // publish is recomputed from dto.status when the dialog composes. The action sent,
            // "publish" or "pause", therefore matches the label of the button that opened the
            // dialog.
            val publish = canPublish(dto.status)
            AlertDialog(
                onDismissRequest = { showConfirm.value = false },
                confirmButton = { TextButton({ showConfirm.value = false; vm.setStatus(if (publish) "publish" else "pause") }) { Text(if (publish) "Pubblica" else "Pausa", color = c.signature) } },
                dismissButton = { TextButton({ showConfirm.value = false }) { Text("Annulla", color = c.inkSoft) } },
                title = { Text(if (publish) "Pubblicare questa struttura?" else "Mettere in pausa questa struttura?") },
                text = { Text(if (publish) "L'annuncio diventa visibile sul marketplace." else "L'annuncio smette di essere visibile sul marketplace, ma resta modificabile e puoi ripubblicarlo in qualsiasi momento.") },
            )
        }
    }
}

/**
 * A 40dp square tap target that shows a bold text label centred, such as a minus or plus sign, and
 * calls onClick on tap.
 */
@Composable
private fun StepperCell(onClick: () -> Unit, color: Color, label: String) {
    Box(Modifier.size(40.dp).clickable(onClick = onClick), contentAlignment = Alignment.Center) { Text(label, color = color, style = GestType.title3.copy(fontWeight = FontWeight.Bold)) }
}

/**
 * The full-width action button. Prominent buttons get a filled background; the others are
 * transparent with a hairline outline. A null testTag leaves the modifier untagged.
 */
@Composable private fun Cta(label: String, prominent: Boolean, enabled: Boolean, loading: Boolean, testTag: String?, onClick: () -> Unit) {
    val c = GestTheme.colors
    // A loading button is treated as disabled: it cannot be clicked and uses the disabled colours.
    // This stops a second save or status request while one is in flight.
    val ena = enabled && !loading
    val base = Modifier.fillMaxWidth().heightIn(min = 52.dp)
        .let { if (testTag != null) it.testTag(testTag) else it }
        .background(
            if (prominent) (if (ena) c.signature else c.border) else Color.Transparent,
            androidx.compose.foundation.shape.RoundedCornerShape(GestRadius.button),
        )
        .let { mod -> if (prominent) mod else mod.border(GestBorder.hairline, if (ena) c.inkSoft else c.border, androidx.compose.foundation.shape.RoundedCornerShape(GestRadius.button)) }
        .clickable(enabled = ena, onClick = onClick)
        .padding(vertical = 14.dp)
    Row(base, horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // While loading, a small spinner replaces the label, so the button keeps its height but
        // shows no text.
        if (loading) CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(16.dp), color = if (prominent) Color.White else c.signature)
        else Text(label, color = if (prominent) Color.White else c.signature, style = GestType.callout.copy(fontWeight = FontWeight.Bold))
    }
}

/**
 * Shows the photo strip. Tapping a tile opens an actions dialog, dragging a tile reorders it, and
 * the trailing tile adds a photo. Reorder, delete and upload are all delegated to the view model
 * by photo URL.
 */
@Composable
private fun PhotosCard(vm: ListingEditViewModel) {
    val colors = GestTheme.colors
    val context = LocalContext.current
    // Foto su cui e' aperto il menu azioni e foto in attesa di conferma eliminazione.
    var actionsPhoto by remember { mutableStateOf<PhotoDTO?>(null) }
    // actionsPhoto and pendingDelete use plain remember, so these two dialogs close when the
    // composition is recreated, unlike the saveable flags in Scheda.
    var pendingDelete by remember { mutableStateOf<PhotoDTO?>(null) }

    // Photo Picker di sistema: la foto scelta viene caricata subito.
    val pickImageLauncher =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.PickVisualMedia(),
        ) { uri ->
            if (uri != null) vm.uploadPhoto(context, uri)
        }

    // Larghezza tile + gap, per convertire il rilascio di un trascinamento in un
    // numero di posizioni nella riga.
    val tileStep = with(LocalDensity.current) { (64.dp + GestSpacing.md).toPx() }

    SchedaCard("Foto") {
        // Spinner solo al primo caricamento, quando non ci sono ancora foto.
        if (vm.isLoadingPhotos && vm.photos.isEmpty()) {
            // The spinner row shows only while photos load and the list is still empty. Refreshes
            // with existing photos keep the strip visible without a spinner.
            Row(
                horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = colors.signature,
                    strokeWidth = 2.dp,
                )
                Text(
                    text = "Caricamento foto…",
                    color = colors.textSecondary,
                    style = GestType.footnote,
                )
            }
        }
        // The strip scrolls horizontally. The drag detector on each tile consumes its own
        // horizontal moves, so dragging a tile moves the tile instead of scrolling the row.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
            verticalAlignment = Alignment.Top,
        ) {
            // Tiles follow the view model's current order, and index 0 is the cover photo.
            vm.photos.forEachIndexed { index, photo ->
                // Offset orizzontale del trascinamento in corso, legato all'URL della foto.
                var dragOffsetX by remember(photo.url) { mutableFloatStateOf(0f) }
                // Any non-zero offset counts as dragging. That raises the tile's z-index and
                // switches its border to the signature colour until the offset returns to 0.
                val isDragging = dragOffsetX != 0f
                val tile =
                    Modifier
                        // Il tile trascinato "sopra" gli altri e colora il bordo col segnale.
                        .zIndex(if (isDragging) 1f else 0f)
                        // Segue il dito in orizzontale in TEMPO REALE mentre si trascina.
                        .offset { IntOffset(dragOffsetX.roundToInt(), 0) }
                        .size(64.dp)
                        .clip(RoundedCornerShape(GestRadius.lg))
                        .border(
                            GestBorder.hairline,
                            if (isDragging) colors.signature else colors.border,
                            RoundedCornerShape(GestRadius.lg),
                        )
                        .background(colors.border)
                        // Tap (sotto la soglia di slop del drag) -> menu azioni. Il drag
                        // non scatta il click perche' il detector orizzontale consuma.
                        .clickable { actionsPhoto = photo }
                // Accessibility text is one-based and marks the first photo as the cover, e.g.
                // "Foto 1, copertina", "Foto 2".
                AsyncImage(
                    model = photo.url,
                    contentDescription = if (index == 0) "Foto 1, copertina" else "Foto ${index + 1}",
                    modifier =
                        tile
                            .pointerInput(photo.url, vm.photos.size) {
                                // On release, the offset is divided by the width of one tile plus
                                // its gap and rounded to whole positions. For example, with a 150
                                // px step, a 230 px drag gives round(1.53) = 2, so movePhoto gets
                                // index + 2; a −100 px drag gives round(−0.67) = −1. The offset is
                                // reset on both end and cancel, so the tile snaps back until the
                                // list reorders.
                                detectHorizontalDragGestures(
                                    onDragEnd = {
                                        val shift = (dragOffsetX / tileStep).roundToInt()
                                        if (shift != 0) vm.movePhoto(photo.url, index + shift)
                                        dragOffsetX = 0f
                                    },
                                    onDragCancel = { dragOffsetX = 0f },
                                ) { change, dragAmount ->
                                    change.consume()
                                    // The accumulated offset is applied through the offset lambda,
                                    // so each drag event moves the tile without changing its
                                    // layout size.
                                    dragOffsetX += dragAmount
                                }
                            }
                            .testTag("listing-photo-$index"),
                    contentScale = ContentScale.Crop,
                )
            }
            // The add tile is disabled while an upload runs. The picker is limited to images, and
            // a cancelled pick returns a null uri, which is ignored above.
            AddPhotoTile(vm.isUploadingPhoto) {
                pickImageLauncher.launch(
                    PickVisualMediaRequest(
                        ActivityResultContracts.PickVisualMedia.ImageOnly,
                    ),
                )
            }
        }
        // The photo error is shown under the strip, separately from the save and status errors in
        // the action area.
        vm.photoErrorMessage?.let { errorMessage ->
            Text(
                text = errorMessage,
                color = GestColor.statusCancelled,
                style = GestType.caption,
            )
        }
    }

    // Menu azioni da tap sulla foto: copertina, spostamento ed elimina (con conferma).
    actionsPhoto?.let { photo ->
        val index = vm.photos.indexOf(photo)
        // index is −1 if the tapped photo is no longer in the list. Then all the move buttons are
        // hidden and only Elimina and Annulla remain.
        val total = vm.photos.size
        // The confirm slot is left empty because every action is a button inside the text area.
        // The only footer button is the dismiss one.
        AlertDialog(
            onDismissRequest = { actionsPhoto = null },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { actionsPhoto = null }) {
                    Text("Annulla", color = colors.textSecondary)
                }
            },
            title = { Text(photoDialogTitle(index, total)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
                    // Cover and move-left appear only for photos that are not already first. For
                    // example, with three photos and index 2, the dialog shows cover, left, and no
                    // right.
                    if (index > 0) {
                        TextButton(
                            onClick = {
                                vm.movePhoto(photo.url, 0)
                                actionsPhoto = null
                            },
                        ) { Text("Imposta come copertina", color = colors.signature) }
                        TextButton(
                            onClick = {
                                vm.movePhoto(photo.url, index - 1)
                                actionsPhoto = null
                            },
                        ) { Text("Sposta a sinistra", color = colors.signature) }
                    }
                    // Move-right appears only for a photo found in the list that is not last. With
                    // total 1, neither move option appears.
                    if (index >= 0 && index < total - 1) {
                        TextButton(
                            onClick = {
                                vm.movePhoto(photo.url, index + 1)
                                actionsPhoto = null
                            },
                        ) { Text("Sposta a destra", color = colors.signature) }
                    }
                    // Deleting is a two-step action: this closes the actions dialog and arms the
                    // confirmation, and only the confirmation calls deletePhoto.
                    TextButton(
                        onClick = {
                            actionsPhoto = null
                            pendingDelete = photo
                        },
                    ) { Text("Elimina", color = GestColor.statusCancelled) }
                }
            },
        )
    }

    // Conferma eliminazione.
    pendingDelete?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingDelete = null
                        vm.deletePhoto(target.url)
                    },
                ) { Text("Elimina") }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) {
                    Text("Annulla", color = colors.textSecondary)
                }
            },
            title = { Text("Eliminare la foto?") },
            text = {},
        )
    }
}

/** Dashed square tile for adding a photo; shows a spinner and ignores clicks while busy. */
@Composable
private fun AddPhotoTile(
    busy: Boolean,
    onClick: () -> Unit,
) {
    val colors = GestTheme.colors
    Box(
        modifier =
            Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(GestRadius.lg))
                .clickable(enabled = !busy, onClick = onClick)
                .semantics { contentDescription = "Aggiungi una foto" }
                .testTag("listing-photo-add"),
        contentAlignment = Alignment.Center,
    ) {
        // Dashed rounded outline filling the tile.
        Canvas(modifier = Modifier.matchParentSize()) {
            // The outline is a 1dp stroke with 5dp dashes and 4dp gaps, drawn with the same corner
            // radius as the photo tiles so the add tile lines up with them.
            drawRoundRect(
                color = colors.borderStrong,
                cornerRadius = CornerRadius(GestRadius.lg.toPx()),
                style =
                    Stroke(
                        width = 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx())),
                    ),
            )
        }
        // While busy, a spinner replaces the plus icon and label, and the clickable above is
        // disabled.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = colors.signature,
                strokeWidth = 2.dp,
            )
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    imageVector = Icons.Outlined.Add,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = colors.signature,
                )
                Text(
                    text = "Aggiungi",
                    color = colors.textSecondary,
                    style = GestType.caption,
                )
            }
        }
    }
}

/* ─── atoms ─────────────────────────────────────────────────────────── */

@Composable
private fun SheetField(
    value: String,
    placeholder: String,
    tag: String,
    minLines: Int,
    // Without an explicit value the field is exactly minLines tall.
    maxLines: Int = minLines,
    onChange: (String) -> Unit,
) {
    // A bordered multi-line text field used in the data sheet. Text starts with sentence
    // capitalisation, and a placeholder shows while the field is empty.
    val c = GestTheme.colors
    val shape = RoundedCornerShape(12.dp)
    // A field is single-line only when maxLines is 1. The title field is built that way, so Enter
    // cannot add a line break to it, while the description grows from 3 to 6 lines.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier
            .fillMaxWidth()
            .background(c.surfaceRaised, shape)
            .border(GestBorder.hairline, c.border, shape)
            .padding(GestSpacing.lg)
            .testTag(tag),
        textStyle = GestType.body.copy(color = c.textPrimary),
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        singleLine = maxLines == 1,
        maxLines = maxLines,
        minLines = minLines,
        cursorBrush = SolidColor(c.ink),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // The placeholder is drawn under inner() in the same Box, so it disappears as soon
                // as the value is non-empty.
                if (value.isEmpty()) {
                    Text(placeholder, style = GestType.body, color = c.textTertiary)
                }
                inner()
            }
        },
    )
}

/**
 * A 44dp white circular button with a shadow and a gold edge. The description goes on the button's
 * semantics, so screen readers announce the circle rather than the icon.
 */
@Composable
private fun CircleButton(
    icon: ImageVector,
    contentDescription: String,
    tag: String,
    onClick: () -> Unit,
) {
    val c = GestTheme.colors
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(44.dp)
            .gestDepth(22.dp)
            .clip(CircleShape)
            .background(Color.White)
            .border(GestBorder.hairline, c.goldEdge, CircleShape)
            .gestPressable(onClick = onClick)
            .semantics { this.contentDescription = contentDescription }
            .testTag(tag),
    ) {
        // The icon has no description of its own, so the text set on the enclosing Box is not read
        // twice.
        Icon(icon, null, tint = GestColor.light.navy, modifier = Modifier.size(19.dp))
    }
}

// Draws a titled card: an uppercase kicker label above a raised, bordered column holding the given content.
@Composable
private fun SchedaCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    val c = GestTheme.colors
    val shape = RoundedCornerShape(16.dp)
    Column(
        verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title.uppercase(),
            style = GestType.kicker.copy(letterSpacing = 1.6.sp),
            color = c.signatureText,
        )
        // The content lambda runs inside this bordered column, so the callers' rows and Divider
        // calls are spaced by GestSpacing.sm inside the card.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .gestDepth(16.dp)
                .background(c.surfaceRaised, shape)
                .border(GestBorder.hairline, c.border, shape)
                .padding(GestSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

// A collapsible section card: a clickable header row with a rotating chevron and an animated body.
@Composable
private fun CollapsibleCard(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = GestTheme.colors
    // The expanded flag is saved per title, so each section remembers whether it is open across
    // rotation, and every section starts closed.
    var expanded by rememberSaveable(title) { mutableStateOf(false) }
    // The chevron turns 180 degrees when open and back to 0 when closed, animated between the two.
    val arrowRotation by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        label = "chevron",
    )
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .gestDepth(16.dp)
                .background(colors.surfaceRaised, RoundedCornerShape(16.dp))
                .border(GestBorder.hairline, colors.border, RoundedCornerShape(16.dp))
                .padding(GestSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable { expanded = !expanded }
                    .semantics {
                        // Screen readers hear the section name plus "aperta" or "chiusa". The test
                        // tag reuses the raw title, spaces included, e.g. "listing-section-Prezzi
                        // avanzati".
                        contentDescription = "Sezione $title"
                        stateDescription = if (expanded) "aperta" else "chiusa"
                    }.testTag("listing-section-$title"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title.uppercase(),
                style = GestType.kicker.copy(letterSpacing = 1.6.sp),
                color = colors.signatureText,
                modifier = Modifier.weight(1f),
            )
            Icon(
                imageVector = Icons.Outlined.KeyboardArrowDown,
                contentDescription = null,
                tint = colors.ink,
                modifier = Modifier.size(20.dp).rotate(arrowRotation),
            )
        }
        // The body is removed from composition while collapsed. Fields inside a closed section are
        // therefore not composed at all.
        AnimatedVisibility(visible = expanded) {
            Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
                content()
            }
        }
    }
}

// A thin hairline separator in a translucent border color.
@Composable
private fun Divider() {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(GestBorder.hairline)
                .background(GestTheme.colors.border.copy(alpha = 0.75f)),
    )
}

/** Nota piccola in colore secondario. */
@Composable
private fun Note(text: String) {
    Text(text, color = GestTheme.colors.textSecondary, style = GestType.footnote)
}

/**
 * Campo numerico a riga singola, allineato a destra, con segnaposto "0"
 * quando il valore è vuoto.
 */
@Composable
private fun AmountField(
    value: String,
    testTag: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A fixed 96dp right-aligned numeric field. The Decimal keyboard only chooses the keypad; the
    // text is passed to onValueChange as typed.
    val c = GestTheme.colors
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.width(96.dp).testTag(testTag),
        textStyle = GestType.schedaValue(17.0).copy(color = c.ink, textAlign = TextAlign.End),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
        cursorBrush = SolidColor(c.ink),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterEnd) {
                // The grey "0" placeholder shows only for an empty string. An explicit "0" is
                // drawn as normal text.
                if (value.isEmpty()) Text("0", color = c.textTertiary, style = GestType.schedaValue(17.0))
                inner()
            }
        },
    )
}

/** Riga etichetta + campo prezzo. Etichetta a sinistra, simbolo
 *  e cifra a destra. */
@Composable
private fun PriceRow(
    label: String,
    value: String,
    testTag: String,
    onValueChange: (String) -> Unit,
) {
    // The label takes the remaining width through its weight, keeping the euro sign and amount
    // pinned to the right edge at a minimum height of 44dp.
    val c = GestTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = c.textPrimary,
            style = GestType.body,
        )
        // Simbolo dell'euro nel colore firma.
        Text("€", color = c.signatureText, style = GestType.schedaValue(17.0),
            modifier = Modifier.padding(end = 6.dp))
        // The field's value and test tag pass straight through, so every price field is tagged by
        // its caller, e.g. "listing-edit-price-field".
        AmountField(value, testTag, onValueChange)
    }
}

/**
 * A row like PriceRow for percentages: the label on the left, the amount field, then a "%" sign
 * after the number instead of a currency symbol before it.
 */
@Composable
private fun PercentRow(
    label: String,
    value: String,
    testTag: String,
    onValueChange: (String) -> Unit,
) {
    val colors = GestTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = colors.textPrimary,
            style = GestType.body,
        )
        AmountField(value, testTag, onValueChange)
        Text(
            text = "%",
            modifier = Modifier.padding(start = 6.dp),
            color = colors.signatureText,
            style = GestType.schedaValue(17.0),
        )
    }
}

/**
 * A 32dp round step button. Enabled, it is filled with navyDepth and tinted with the signature
 * colour; disabled, it has only a hairline outline, a tertiary tint, and ignores clicks.
 */
@Composable
private fun SchedaStepButton(
    vector: ImageVector,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = GestTheme.colors
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(CircleShape)
            .then(
                if (enabled) {
                    Modifier.background(GestColor.navyDepth)
                } else {
                    Modifier.border(GestBorder.hairline, colors.border, CircleShape)
                },
            )
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = vector,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = if (enabled) colors.signature else colors.textTertiary,
        )
    }
}

/** Inline stepper with minus and plus buttons, kept within [range]. */
@Composable
private fun StepperRow(
    label: String,
    value: Int,
    range: IntRange,
    onValueChange: (Int) -> Unit,
) {
    // Reports value − 1 or value + 1 to the caller. It does not write the value itself, so the
    // caller's form copy is what the next recomposition shows.
    val colors = GestTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = colors.textPrimary,
            style = GestType.body,
        )
        // Minus is enabled only above range.first. At value 0 in 0..60, the minus button is inert.
        SchedaStepButton(
            vector = Icons.Outlined.Remove,
            description = "Meno",
            enabled = value > range.first,
            onClick = { onValueChange(value - 1) },
        )
        Text(
            text = value.toString(),
            modifier = Modifier.width(32.dp),
            color = colors.ink,
            textAlign = TextAlign.Center,
            style = GestType.schedaValue(17.0),
        )
        // Plus is enabled only below range.last. At 30 in 0..30, no further increment can be sent.
        SchedaStepButton(
            vector = Icons.Outlined.Add,
            description = "Più",
            enabled = value < range.last,
            onClick = { onValueChange(value + 1) },
        )
    }
}

// Shows a count with its singular or plural label and two buttons that step it within range.
@Composable
private fun CapacityTile(
    icon: ImageVector,
    value: Int,
    singular: String,
    plural: String,
    range: IntRange,
    modifier: Modifier,
    onValueChange: (Int) -> Unit,
) {
    // A vertical tile with an icon, the count in a 28sp serif font, its unit, and step buttons.
    // The caller's weight lets three tiles share the row equally.
    val c = GestTheme.colors
    Column(
        modifier = modifier.padding(vertical = GestSpacing.sm),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = c.signature,
        )
        Text(
            text = value.toString(),
            color = c.ink,
            style =
                TextStyle(
                    fontSize = 28.sp,
                    fontFamily = FontFamily.Serif,
                ),
        )
        // Only exactly 1 uses the singular form, so 0 bedrooms reads "camere" and 1 reads
        // "camera".
        Text(if (value == 1) singular else plural, color = c.textSecondary, style = GestType.caption)

        Row(
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // The button descriptions add the plural unit, e.g. "Meno ospiti", so screen readers
            // can tell the three tiles' buttons apart.
            SchedaStepButton(
                Icons.Outlined.Remove,
                "Meno $plural",
                value > range.first,
                { onValueChange(value - 1) },
            )
            SchedaStepButton(
                Icons.Outlined.Add,
                "Più $plural",
                value < range.last,
                { onValueChange(value + 1) },
            )
        }
    }
}

/**
 * A labelled rule row. The label with its optional icon takes the free width, and the trailing
 * controls sit beside it.
 */
@Composable
private fun RuleRow(
    icon: ImageVector?,
    label: String,
    trailing: @Composable () -> Unit,
) {
    val colors = GestTheme.colors
    // A FlowRow lets the trailing controls wrap onto a second line when they don't fit next to the
    // label, as the three cancellation pills can on narrow screens.
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp),
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
        verticalArrangement = Arrangement.Center,
    ) {
        // The label group is centred vertically against the trailing controls, so short labels
        // line up with taller pills or time chips.
        Row(
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
        ) {
            if (icon != null) {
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

/**
 * Shows a time as tappable text and opens a 24-hour picker dialog. The new value is written back
 * only on OK, as zero-padded "HH:mm".
 */
@Composable
internal fun TimeField(
    time: String,
    label: String,
    onTimeChange: (String) -> Unit,
) {
    val colors = GestTheme.colors
    // Whether the dialog is open is local to each field, so the check-in and check-out fields open
    // their pickers independently.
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
        // The picker state is remembered inside the if-block, so it is rebuilt from the current
        // text each time the dialog opens. "9:30" starts at 09:30, and "abc" has no parsable
        // parts, so it starts at 15:00. OK formats hour 9 and minute 5 as "09:05".
        val state = rememberTimePickerState(
            initialHour = parts.getOrNull(0)?.toIntOrNull() ?: 15,
            initialMinute = parts.getOrNull(1)?.toIntOrNull() ?: 0,
            is24Hour = true,
        )
        // Dismissing by tapping outside or pressing Annulla closes the dialog without calling
        // onTimeChange, so the old time stays.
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

/**
 * A label with a switch. The label may wrap to two lines, and the switch's checked track uses the
 * signature colour.
 */
@Composable
private fun ToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    val colors = GestTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label, color = colors.textPrimary, style = GestType.body,
            modifier = Modifier.weight(1f), maxLines = 2,
        )
        Switch(
            checked = checked, onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(checkedTrackColor = colors.signature),
        )
    }
}

/**
 * Selettore a tendina: una riga cliccabile con l'etichetta dell'opzione corrente
 * apre un DropdownMenu con le opzioni; la selezione è segnata col ✓.
 */
@Composable
internal fun OptionMenu(
    options: List<Pair<String, String>>,
    selected: String?,
    label: String,
    onSelect: (String) -> Unit,
) {
    // selected may be null. orEmpty() turns it into an empty key for the label lookup, and a null
    // selection puts the check mark on no item.
    val colors = GestTheme.colors
    var open by remember { mutableStateOf(false) }
    Box {
        Row(
            modifier = Modifier
                .clickable(onClick = { open = true })
                // a11y: nome e valore corrente
                .semantics { contentDescription = "$label: ${optionLabel(options, selected.orEmpty())}" }
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = optionLabel(options, selected.orEmpty()),
                color = colors.ink, style = GestType.bodySemibold,
            )
            Icon(
                imageVector = Icons.Outlined.KeyboardArrowDown,
                contentDescription = null, tint = colors.ink,
                modifier = Modifier.size(18.dp),
            )
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each option pairs a stored key with its display text. Choosing one sends the key and
            // closes the menu in the same click.
            options.forEach { (o, text) ->
                DropdownMenuItem(
                    text = { Text(text) },
                    onClick = { onSelect(o); open = false },
                    trailingIcon = {
                        // ✓ di selezione in signature
                        if (o == selected) {
                            // The check mark appears only on the item whose key equals the current
                            // selection.
                            Icon(Icons.Outlined.Check, contentDescription = null, tint = colors.signature)
                        }
                    },
                )
            }
        }
    }
}

/**
 * A fixed-width month-day text field in monospace. isValidMonthDayText is checked on every
 * recomposition, and an invalid value gets a thicker red border instead of an error message.
 */
@Composable
private fun MonthDayField(value: String, description: String, onValueChange: (String) -> Unit) {
    val c = GestTheme.colors
    // The check runs on the raw text while the user types, so a partly typed "06-1" shows the red
    // border until the text passes again.
    val failed = !isValidMonthDayText(value)
    BasicTextField(
        value = value,
        // Input is capped at the length of "MM-GG".
        onValueChange = { onValueChange(it.take(5)) },
        singleLine = true,
        textStyle = GestType.body.copy(
            color = c.textPrimary, fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center
        ),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        cursorBrush = SolidColor(c.ink),
        modifier = Modifier
            .width(74.dp)
            .background(c.background, RoundedCornerShape(8.dp))
            .border(
                if (failed) 1.5.dp else GestBorder.hairline,
                if (failed) GestColor.statusCancelled else c.border,
                RoundedCornerShape(8.dp)
            )
            .semantics { contentDescription = description }
            .padding(vertical = 8.dp),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.Center) {
                // The format hint "MM-GG" shows in the empty field, and that hint is also the
                // 5-character cap applied in onValueChange. For example, "06-155" is cut to
                // "06-15".
                if (value.isEmpty()) Text("MM-GG", color = c.textTertiary, style = GestType.body)
                inner()
            }
        },
    )
}

/**
 * A rounded outlined pill with a plus icon, used for every "Aggiungi …" action in the advanced
 * sections.
 */
@Composable
private fun PillButton(label: String, onClick: () -> Unit) {
    val colors = GestTheme.colors
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .border(1.dp, colors.navy.copy(alpha = 0.5f), CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Outlined.Add,
            contentDescription = null,
            tint = colors.ink,
            modifier = Modifier.size(14.dp),
        )
        Text(label, style = GestType.footnoteMedium, color = colors.ink)
    }
}

// A removable group: a row with the caller's content on the left and a close
// icon on the right.

@Composable
private fun RemovableGroup(
    contentDescription: String,
    onRemove: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A tinted rounded row. The content column takes all width except the close icon, which stays
    // top-aligned beside it.
    val colors = GestTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.background, RoundedCornerShape(12.dp))
            .padding(GestSpacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
            content = content,
        )
        // The 6dp padding sits inside the clip and the click area, so the tap target is the full
        // 30dp circle while the glyph is drawn smaller.
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = contentDescription,
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .clickable(onClick = onRemove)
                .padding(6.dp),
            tint = colors.textSecondary,
        )
    }
}

/**
 * A single-line field with an optional caption above it. A null label draws no caption.
 */
@Composable
private fun LabeledField(
    label: String?,
    value: String,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    onValueChange: (String) -> Unit,
) {
    val c = GestTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        label?.let { Text(it, color = c.textSecondary, style = GestType.caption) }
        // Sentence capitalisation applies only to text keyboards. The CAP field, which uses the
        // number keyboard, gets none.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = GestType.body.copy(color = c.textPrimary),
            cursorBrush = SolidColor(c.ink),
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType,
                capitalization = if (keyboardType == KeyboardType.Text)
                    KeyboardCapitalization.Sentences else KeyboardCapitalization.None,
            ),
            modifier = Modifier
                .fillMaxWidth()
                .background(c.surfaceRaised, RoundedCornerShape(10.dp))
                .border(GestBorder.hairline, c.border, RoundedCornerShape(10.dp))
                .padding(10.dp),
            decorationBox = { inner ->
                // Placeholder shown underneath the field while it is empty
                Box {
                    if (value.isEmpty()) {
                        Text(placeholder, color = c.textTertiary, style = GestType.body)
                    }
                    inner()
                }
            },
        )
    }
}

/**
 * A full-width pressable row with a sync icon and a label. It only calls onClick; the caller
 * decides whether the import sheet or the unsaved-changes dialog opens.
 */
@Composable
private fun ImportAction(onClick: () -> Unit) {
    val c = GestTheme.colors
    val shape = RoundedCornerShape(GestRadius.xl)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .clip(shape)
            .background(c.surfaceRaised)
            .border(GestBorder.hairline, c.border, shape)
            .gestPressable(onClick = onClick)
            .testTag("listing-edit-import")
            .padding(horizontal = GestSpacing.xl, vertical = 0.dp),
    ) {
        Icon(
            Icons.Outlined.Sync,
            contentDescription = null,
            tint = c.ink,
            modifier = Modifier.size(18.dp),
        )
        Text(
            "Aggiorna da Airbnb / Booking",
            color = c.ink,
            style = GestType.bodyMedium,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Draws the collapsible advanced sections. Every edit is sent as a transform through update, and
 * each Scheda applies it to its current form. Rows in lists are matched by their id field, never
 * by position, so removing one entry leaves the others' edits on the right rows.
 */
@Composable
private fun AdvancedSections(form: ListingForm, update: ((ListingForm) -> ListingForm) -> Unit) {
    val colors = GestTheme.colors

    // Replaces the season with the same id by its transformed copy.
    fun setSeason(season: SeasonForm, transform: SeasonForm.() -> SeasonForm) =
        update { f ->
            f.copy(seasons = f.seasons.map { if (it.id == season.id) season.transform() else it })
        }

    // Deposit and late check-in are euro amounts, while the two discounts are percentage text. All
    // four are stored as raw strings in the form.
    CollapsibleCard("Prezzi avanzati") {
        PriceRow(
            "Cauzione",
            form.securityDepositText,
            "listing-edit-security-deposit-field",
        ) { v -> update { f -> f.copy(securityDepositText = v) } }
        Divider()
        PriceRow(
            "Check-in tardivo",
            form.lateCheckinFeeText,
            "listing-edit-late-checkin-fee-field",
        ) { v -> update { f -> f.copy(lateCheckinFeeText = v) } }
        Divider()
        PercentRow(
            "Sconto settimanale",
            form.weeklyDiscountText,
            "listing-edit-weekly-discount-field",
        ) { v -> update { f -> f.copy(weeklyDiscountText = v) } }
        Divider()
        PercentRow(
            "Sconto mensile",
            form.monthlyDiscountText,
            "listing-edit-monthly-discount-field",
        ) { v -> update { f -> f.copy(monthlyDiscountText = v) } }

        GestSectionHeader("Tariffe stagionali", modifier = Modifier.padding(top = GestSpacing.md))
        Note(
            "Periodi nel formato MM-GG (es. 06-15), validi ogni anno; un periodo può " +
                "scavalcare l'anno (11-01 → 03-31). Le stagioni senza prezzo non vengono salvate.",
        )
        // Each season shows its price row and then its periods. The price field's test tag
        // includes the season name, e.g. "listing-edit-season-<name>-price".
        form.seasons.forEach { season ->
            Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
                PriceRow(
                    seasonLabel(season.name),
                    season.priceText,
                    "listing-edit-season-${season.name}-price",
                ) { v -> setSeason(season) { copy(priceText = v) } }
                // Each period's from and to are edited separately. Only the entry whose id matches
                // is copied with the new text; the others stay the same.
                season.periods.forEach { period ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A period is edited through the same setSeason path as the price, so one
                        // keystroke rewrites both the season list and that season's period list in
                        // the form.
                        MonthDayField(period.from, "Dal giorno") { v ->
                            setSeason(season) {
                                copy(
                                    periods =
                                        periods.map {
                                            if (it.id == period.id) {
                                                it.copy(from = v)
                                            } else {
                                                it
                                            }
                                        },
                                )
                            }
                        }
                        Text("→", color = colors.textSecondary, style = GestType.body)
                        MonthDayField(period.to, "Al giorno") { v ->
                            setSeason(season) {
                                copy(
                                    periods =
                                        periods.map {
                                            if (it.id == period.id) {
                                                it.copy(to = v)
                                            } else {
                                                it
                                            }
                                        },
                                )
                            }
                        }
                        // The remove icon appears only when a season has more than one period, so
                        // this UI always leaves at least one period per season.
                        if (season.periods.size > 1) {
                            Icon(
                                imageVector = Icons.Outlined.Close,
                                contentDescription = "Rimuovi periodo",
                                modifier =
                                    Modifier
                                        .size(28.dp)
                                        .clip(CircleShape)
                                        .clickable {
                                            setSeason(season) {
                                                copy(periods = periods.filter { it.id != period.id })
                                            }
                                        }.padding(5.dp),
                                tint = colors.textSecondary,
                            )
                        }
                    }
                }
                // A new period defaults to "01-01" to "01-31" with a fresh id from newRowId(), so
                // it passes the MM-GG check and can be edited at once.
                PillButton("Aggiungi periodo") {
                    setSeason(season) {
                        copy(periods = periods + SeasonPeriodForm(newRowId(), "01-01", "01-31"))
                    }
                }
            }
        }
    }

    // Highlights are edited in removable groups, and each group writes back by highlight id.
    CollapsibleCard("Punti forti") {
        Note(
            "Fino a 4 punti mostrati in evidenza sull'annuncio. Le voci lasciate " +
                "vuote non vengono salvate.",
        )
        // Removing filters by id, so deleting one of two empty highlights removes only that row.
        form.highlights.forEach { highlight ->
            RemovableGroup(
                contentDescription = "Rimuovi punto forte",
                onRemove = {
                    update { f ->
                        f.copy(highlights = f.highlights.filter { it.id != highlight.id })
                    }
                },
            ) {
                HighlightFields(highlight, update)
            }
        }
        // The add button disappears at 4 highlights, which enforces the limit stated in the note
        // above. Removing one brings the button back.
        if (form.highlights.size < 4) {
            PillButton("Aggiungi punto forte") {
                update { f ->
                    f.copy(highlights = f.highlights + HighlightForm(newRowId(), "", ""))
                }
            }
        }
    }

    CollapsibleCard("Sicurezza") {
        (safetyOptions + form.extraSafetyOptions.map { it to it }).forEach { (value, label) ->
            val selected = value in form.safetySelected
            // Extra options are paired with themselves, so their stored value is also their label.
            // Switching a row on adds its value to safetySelected, and switching it off removes
            // it.
            ToggleRow(label, selected) { on ->
                update { f ->
                    f.copy(
                        safetySelected =
                            if (on) {
                                f.safetySelected + value
                            } else {
                                f.safetySelected - value
                            },
                    )
                }
            }
        }
    }

    // Each room is a removable group with its own fields, matched by id on edit and on removal.
    CollapsibleCard("Disposizione letti") {
        form.sleepingRows.forEach { row ->
            RemovableGroup(
                contentDescription = "Rimuovi stanza",
                onRemove = { update { f -> f.copy(sleepingRows = f.sleepingRows.filter { it.id != row.id }) } },
            ) {
                SleepingRowFields(row, update)
            }
        }
        // A new room is named from the current count. With two rooms, the next one is "Camera 3",
        // and its bed text starts empty.
        PillButton("Aggiungi stanza") {
            update { f ->
                f.copy(
                    sleepingRows =
                        f.sleepingRows + SleepingRowForm(newRowId(), "Camera ${f.sleepingRows.size + 1}", ""),
                )
            }
        }
    }

    // Address fields are plain text bound one-to-one to form fields. The placeholders are only
    // examples and are never stored.
    CollapsibleCard("Posizione") {
        LabeledField(
            "Indirizzo (via e numero)",
            form.addressStreet,
            "Via Roma 1",
        ) { v -> update { f -> f.copy(addressStreet = v) } }
        LabeledField(
            "Città",
            form.addressCity,
            "Positano",
        ) { v -> update { f -> f.copy(addressCity = v) } }
        // The number keyboard is requested for the postal code, which also turns off
        // auto-capitalisation in LabeledField.
        LabeledField(
            "CAP",
            form.addressZip,
            "84017",
            KeyboardType.Number,
        ) { v -> update { f -> f.copy(addressZip = v) } }
        LabeledField(
            "Provincia",
            form.addressProvince,
            "Salerno",
        ) { v -> update { f -> f.copy(addressProvince = v) } }
        LabeledField(
            "Codice CIN",
            form.cinCode,
            "IT065…",
        ) { v -> update { f -> f.copy(cinCode = v) } }
        Note("La posizione sulla mappa (latitudine e longitudine) per ora si gestisce dal gestionale web.")
    }

    // The property type uses the shared dropdown through RoomTypeField, inside a rule row with a
    // house icon.
    CollapsibleCard("Tipo di struttura") {
        RuleRow(icon = Icons.Outlined.Home, label = "Tipo") {
            RoomTypeField(form, update)
        }
    }
}

// Bottom sheet editing the listing's title, description, amenities and house rules.
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun SchedaDatiSheet(
    form: ListingForm,
    onChange: (ListingForm) -> Unit,
    onDone: () -> Unit,
) {
    val colors = GestTheme.colors
    // Skipping the partly expanded state makes the sheet open straight to full height, which suits
    // a full-screen form with a scrolling body.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDone,
        sheetState = sheet,
        containerColor = colors.background,
    ) {
        Column(Modifier.fillMaxSize().navigationBarsPadding().imePadding()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(GestColor.navyDepth)
                    .statusBarsPadding()
                    .padding(horizontal = GestSpacing.xl, vertical = GestSpacing.lg),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An empty 48dp box on the left roughly balances the "Fatto" text on the right,
                // keeping the weighted title visually centred.
                Box(Modifier.width(48.dp))
                Text("Dati annuncio", color = Color.White, style = GestType.headline, modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
                Text("Fatto", Modifier.clickable(onClick = onDone).testTag("listing-dati-done"), color = Color.White, style = GestType.bodySemibold)
            }
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(GestSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
            ) {
                GestSectionHeader("Dati")
                // The title is single-line, because minLines 1 also sets maxLines to 1. Every
                // keystroke sends a full form copy to onChange.
                SheetField(form.title, "Titolo", "listing-edit-title-field", 1) { onChange(form.copy(title = it)) }
                // The description grows from 3 to 6 visible lines, the amenities from 2 to 4.
                // Amenities are kept as one comma-separated string.
                SheetField(form.description, "Descrizione", "listing-edit-description", 3, 6) { onChange(form.copy(description = it)) }
                SheetField(form.amenitiesText, "Dotazioni (separate da virgola)", "listing-edit-amenities", 2, 4) { onChange(form.copy(amenitiesText = it)) }
                // The warning shows for empty or whitespace-only titles. It only informs; typing
                // is not blocked.
                if (form.title.isBlank()) {
                    Text("Il titolo non può essere vuoto.", color = GestColor.statusCancelled, style = GestType.caption)
                }
                GestSectionHeader("Regole della casa", Modifier.padding(top = GestSpacing.md))
                SheetField(form.houseRules, "Regole della casa", "listing-edit-house-rules", 3, 6) { onChange(form.copy(houseRules = it)) }
            }
        }
    }
}

/** Writes [transform] of [form] back as the view model's draft. */
internal fun update(model: ListingEditViewModel, form: ListingForm, transform: (ListingForm) -> ListingForm) {
    // Applies transform to the given form and assigns the result to model.form, the same write
    // that Scheda's lambdas do inline.
    model.form = transform(form)
}

// Title and subtitle of one highlight, edited in place by id.
@Composable
private fun HighlightFields(highlight: HighlightForm, update: ((ListingForm) -> ListingForm) -> Unit) {
    // set replaces the highlight whose id matches with a transformed copy of the highlight passed
    // in, so the title and subtitle fields each change only their own property.
    fun set(transform: HighlightForm.() -> HighlightForm) =
        update { f -> f.copy(highlights = f.highlights.map { if (it.id == highlight.id) highlight.transform() else it }) }
    LabeledField("Titolo", highlight.title, "Vista mare") { v -> set { copy(title = v) } }
    LabeledField("Descrizione", highlight.subtitle, "Terrazza affacciata sul golfo") { v -> set { copy(subtitle = v) } }
}

// Room name and beds of one sleeping-arrangement row, edited in place by id.
@Composable
private fun SleepingRowFields(row: SleepingRowForm, update: ((ListingForm) -> ListingForm) -> Unit) {
    // Same id-matched replacement as for highlights, applied to one sleeping row's room name and
    // bed description.
    fun set(transform: SleepingRowForm.() -> SleepingRowForm) =
        update { f -> f.copy(sleepingRows = f.sleepingRows.map { if (it.id == row.id) row.transform() else it }) }
    LabeledField("Stanza", row.room, "Camera 1") { v -> set { copy(room = v) } }
    LabeledField("Letti", row.beds, "1 letto matrimoniale") { v -> set { copy(beds = v) } }
}

// Property type picked from propertyTypeOptions.
@Composable
private fun RoomTypeField(form: ListingForm, update: ((ListingForm) -> ListingForm) -> Unit) {
    // The dropdown shows the current typeValue and writes the chosen option's key back through
    // update.
    OptionMenu(propertyTypeOptions, form.typeValue, "Tipo") { v -> update { f -> f.copy(typeValue = v) } }
}
