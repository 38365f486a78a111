/*
 * Renders the listing edit screen's main sheet: a scrolling column with the first photo, the
 * title, a status pill, cards for prices, capacity and rules, the advanced sections, the gallery
 * and the action buttons, under a floating top bar. Every edit builds a copy of the form `f` with
 * one field changed and assigns it to `vm.form`. Save state, status change state and error
 * messages are read back from the view model. Saveable local flags decide which dialog or sheet is
 * open. The status change only reaches `vm.status` through a confirm dialog. `RuleRow`,
 * `StepperCell` and `Cta` draw the repeated rows and buttons.
 */
package it.selvitro.gest.ui.listings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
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
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

// ---- Scheda ----

@Composable
private fun Scheda(vm: ListingEditViewModel, dto: ListingDetailDTO, f: ListingForm, onBack: () -> Unit) {
    // Theme colours, read once and reused by every child below, including the dialog buttons.
    val c = GestTheme.colors
    // Overlay flags use rememberSaveable, so an open sheet or dialog stays open across
    // configuration changes; each flag is set true by a button and false by its own dismiss
    // handler.
    val showDati = rememberSaveable { mutableStateOf(false) }
    // A non-null URL means the guest preview sheet is open; null means it is closed.
    val previewUrl = rememberSaveable { mutableStateOf<String?>(null) }
    val showNotPublic = rememberSaveable { mutableStateOf(false) }
    val showConfirm = rememberSaveable { mutableStateOf(false) }
    val showImport = rememberSaveable { mutableStateOf(false) }
    val showSaveFirst = rememberSaveable { mutableStateOf(false) }

    // The Box stacks its children in declaration order, so the top bar and the overlays declared
    // after the scrolling column are drawn above it.
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding(),
            horizontalAlignment = Alignment.Start,
        ) {
            // Hero image uses the first photo's URL; when `vm.photos` is empty, null is passed.
            GestAsyncPhoto(vm.photos.firstOrNull()?.url, Modifier.fillMaxWidth().height(260.dp))
            Column(
                Modifier.padding(horizontal = GestSpacing.xl).padding(top = GestSpacing.xl, bottom = GestSpacing.xxxl).navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(GestSpacing.xl),
                horizontalAlignment = Alignment.Start,
            ) {
                // Titolo + badge stato (pill, testo bianco)
                Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.sm), horizontalAlignment = Alignment.Start) {
                    // A blank title falls back to "Struttura" so the header is never empty.
                    GestFitText(f.title.ifBlank { "Struttura" }, GestType.schedaTitle, c.ink, Modifier, 0.9f)
                    // The pill is filled with the signature colour when `isLiveStatus` is true,
                    // otherwise with `statusDefault`; the text is always white.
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
                    // Prices stay as raw text in the form; each handler replaces `vm.form` with a
                    // copy of `f` that changes only the edited field.
                    PriceRow("Prezzo a notte", f.pricePerNightText, "listing-edit-price-field") { vm.form = f.copy(pricePerNightText = it) }
                    Divider()
                    PriceRow("Pulizie", f.cleaningFeeText, "listing-edit-cleaning-fee-field") { vm.form = f.copy(cleaningFeeText = it) }
                    Divider()
                    PriceRow("Tassa di soggiorno", f.touristTaxText, "listing-edit-tourist-tax-field") { vm.form = f.copy(touristTaxText = it) }
                    Divider()
                    PriceRow("Ospite extra", f.extraGuestFeeText, "listing-edit-extra-guest-fee-field") { vm.form = f.copy(extraGuestFeeText = it) }
                    Divider()
                    // The threshold is an integer stepper limited by `StepperRow` to 0..30.
                    StepperRow("Soglia ospite extra", f.extraGuestThreshold, 0..30) { vm.form = f.copy(extraGuestThreshold = it) }
                }

                // 2. Capienza (capacity)
                SchedaCard("Capienza") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Each tile takes weight 1f, so the three tiles share the row equally.
                        // Guests range over 1..50, bedrooms 0..30 and bathrooms 0..20; singular
                        // and plural labels are passed for the count.
                        CapacityTile(Icons.Outlined.Group, f.guests, "ospite", "ospiti", 1..50, Modifier.weight(1f)) { vm.form = f.copy(guests = it) }
                        // Hairline vertical separator, 96dp tall, between adjacent tiles.
                        Box(Modifier.width(GestBorder.hairline).height(96.dp).background(c.border))
                        CapacityTile(Icons.Outlined.Bed, f.bedrooms, "camera", "camere", 0..30, Modifier.weight(1f)) { vm.form = f.copy(bedrooms = it) }
                        Box(Modifier.width(GestBorder.hairline).height(96.dp).background(c.border))
                        CapacityTile(Icons.Outlined.Bathtub, f.bathrooms, "bagno", "bagni", 0..20, Modifier.weight(1f)) { vm.form = f.copy(bathrooms = it) }
                    }
                    Divider()
                    // Beds use a stepper with a 0..60 range.
                    StepperRow("Letti", f.beds, 0..60) { vm.form = f.copy(beds = it) }
                }

                // 3. Regole (rules): check-in, check-out, soggiorno min/max, cancellazione, prenotazione
                SchedaCard("Regole") {
                    RuleRow(Icons.Outlined.Schedule, "Check-in") {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The stored check-in value is changed only through the decrement and
                            // increment helpers; the label shows it through `snapCheckInHour`, not
                            // raw.
                            StepperCell({ vm.form = f.copy(checkInAfter = decrementCheckInHour(f.checkInAfter)) }, c.ink, "-")
                            Text(snapCheckInHour(f.checkInAfter), modifier = Modifier.height(36.dp).width(64.dp), color = c.ink, style = GestType.subHeadline.copy(textAlign = TextAlign.Center))
                            StepperCell({ vm.form = f.copy(checkInAfter = incrementCheckInHour(f.checkInAfter)) }, c.ink, "+")
                            Spacer(Modifier.width(GestSpacing.md))
                            // A single button toggles late check-in: when `checkInLate` is true it
                            // offers "Ripristina" to turn it off, otherwise it turns it on. Each
                            // state has its own test tag.
                            if (f.checkInLate) TextButton({ vm.form = f.copy(checkInLate = false) }, Modifier.testTag("listing-edit-checkin-revert")) { Text("Ripristina", color = c.signature) }
                            else TextButton({ vm.form = f.copy(checkInLate = true) }, Modifier.testTag("listing-edit-checkin-late")) { Text("Check-in tardivo", color = c.signature) }
                        }
                    }
                    Divider()
                    RuleRow(Icons.Outlined.Schedule, "Check-out") {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Check-out uses the same stepper layout as check-in but has no late
                            // option.
                            StepperCell({ vm.form = f.copy(checkOutBefore = decrementCheckOutHour(f.checkOutBefore)) }, c.ink, "-")
                            Text(snapCheckOutHour(f.checkOutBefore), modifier = Modifier.height(36.dp).width(64.dp), color = c.ink, style = GestType.subHeadline.copy(textAlign = TextAlign.Center))
                            StepperCell({ vm.form = f.copy(checkOutBefore = incrementCheckOutHour(f.checkOutBefore)) }, c.ink, "+")
                        }
                    }
                    Divider()
                    // Minimum stay ranges over 1..90 nights.
                    StepperRow("Soggiorno minimo (notti)", f.minStay, 1..90) { vm.form = f.copy(minStay = it) }
                    Divider()
                    ToggleRow("Soggiorno massimo", f.hasMaxStay) { vm.form = f.copy(hasMaxStay = it) }
                    // The max-stay stepper appears only while `hasMaxStay` is true. Its lower
                    // bound follows the minimum stay: with minStay 7 the range is 7..365. Turning
                    // the toggle off hides the stepper but does not clear `maxStay`.
                    if (f.hasMaxStay) StepperRow("Fino a (notti)", f.maxStay, maxOf(f.minStay, 1)..365) { vm.form = f.copy(maxStay = it) }
                    Divider()
                    RuleRow(null, "Cancellazione") {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
                            // Fixed policy keys are stored in the form. The pill whose key equals
                            // `cancellationPolicy` is filled and white; a value outside these
                            // three highlights none.
                            listOf("flexible", "moderate", "strict").forEach { p ->
                                val sel = f.cancellationPolicy == p
                                Text(
                                    cancellationLabel(p),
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
                            // Each pair maps the stored `bookingMode` key to its visible label;
                            // selection works like the cancellation pills.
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
                    // Save and status errors come first, with nulls dropped, followed by
                    // validation messages computed from `f`; all are shown in the cancelled-status
                    // red.
                    for (msg in listOfNotNull(vm.saveErrorMessage, vm.statusErrorMessage) + validationMessages(f)) {
                        Text(msg, color = GestColor.statusCancelled, style = GestType.footnote)
                    }
                    // The save button exists only while `vm.isDirty` is true. It is disabled when
                    // `listingCanSubmit(f)` fails or a save is running, and shows a spinner during
                    // the save.
                    AnimatedVisibility(visible = vm.isDirty) {
                        Cta("Salva modifiche", prominent = true, enabled = listingCanSubmit(f) && !vm.isSaving, loading = vm.isSaving, testTag = "listing-edit-save-button") { vm.save() }
                    }
                    // Import: con modifiche non salvate chiede prima di salvare.
                    ImportAction { if (vm.isDirty) showSaveFirst.value = true else showImport.value = true }
                    // The label comes from `canPublish(dto.status)`. Tapping only opens the
                    // confirm dialog, and the button is disabled while a status change is running.
                    val label = if (canPublish(dto.status)) "Pubblica" else "Metti in pausa"
                    Cta(label, prominent = false, enabled = !vm.isChangingStatus, loading = vm.isChangingStatus, testTag = "listing-edit-status-button") { showConfirm.value = true }
                }
            }
        }

        // Top bar flottante (indietro + azioni, cerchi).
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(GestSpacing.lg), verticalAlignment = Alignment.CenterVertically) {
            // Back delegates straight to the caller's `onBack`.
            CircleButton(Icons.AutoMirrored.Filled.ArrowBack, "Indietro", "back", onBack)
            // The weighted empty box pushes the remaining buttons to the right edge.
            Box(Modifier.weight(1f))
            CircleButton(Icons.Outlined.Visibility, "Mostra come lo vede l'ospite", "listing-edit-preview") {
                // When `guestPreviewUrl` returns null, the not-public dialog opens instead of the
                // preview sheet.
                val url = guestPreviewUrl(dto)
                if (url != null) previewUrl.value = url else showNotPublic.value = true
            }
            Box(Modifier.width(GestSpacing.md))
            // Opens the `SchedaDatiSheet` overlay declared further down.
            CircleButton(Icons.Outlined.Edit, "Modifica dati annuncio", "listing-edit-dati") { showDati.value = true }
        }

        // Closing the sheet on import comes before `vm.reloadAfterImport()`; the `ImportResult` is
        // not read here.
        if (showImport.value) {
            ListingImportSheet(
                listingId = dto.id,
                onDismiss = { showImport.value = false },
                onImported = { result: ImportResult ->
                    showImport.value = false
                    vm.reloadAfterImport()
                },
            )
        }

        // Reached only when Import is tapped with unsaved edits. It only informs: its single
        // button closes it and does not save or import.
        if (showSaveFirst.value) {
            AlertDialog(
                onDismissRequest = { showSaveFirst.value = false },
                confirmButton = { TextButton({ showSaveFirst.value = false }) { Text("Ho capito", color = c.inkSoft) } },
                title = { Text("Hai modifiche non salvate") },
                text = { Text("Le modifiche non salvate andrebbero perse: salva l'annuncio e poi importa. L'earder aggregato verrà applicato ai dati in rete.") },
            )
        }

        if (showDati.value) {
            // The sheet edits the whole form, and each form it emits replaces `vm.form` directly.
            SchedaDatiSheet(form = f, onFormChange = { vm.form = it }, onDismiss = { showDati.value = false })
        }

        // The sheet stays open while `previewUrl` holds a value; dismissing it sets the value to
        // null.
        previewUrl.value?.let { url ->
            GestWebSheet(url = url, onDismiss = { previewUrl.value = null })
        }

        // Shown when the preview button finds no guest URL; its only action closes it.
        if (showNotPublic.value) {
            AlertDialog(
                onDismissRequest = { showNotPublic.value = false },
                confirmButton = { TextButton({ showNotPublic.value = false }) { Text("Ho capito", color = c.inkSoft) } },
                title = { Text("Struttura non pubblica") },
                text = { Text("Renditi disponibile e pubblica l'annuncio per vedere l'anteprima dell'ospite.") },
            )
        }

        if (showConfirm.value) {
            // `publish` is recomputed from `dto.status` while the dialog is open. Confirming
            // closes the dialog and then assigns "publish" or "pause" to `vm.status`; Annulla only
            // closes it.
            val publish = canPublish(dto.status)
            AlertDialog(
                onDismissRequest = { showConfirm.value = false },
                confirmButton = { TextButton({ showConfirm.value = false; vm.status = if (publish) "publish" else "pause" }) { Text(if (publish) "Pubblica" else "Pausa", color = c.signature) } },
                dismissButton = { TextButton({ showConfirm.value = false }) { Text("Annulla", color = c.inkSoft) } },
                title = { Text(if (publish) "Pubblicare questa struttura?" else "Mettere in pausa questa struttura?") },
                text = { Text(if (publish) "L'annuncio diventa visibile sul marketplace." else "L'annuncio smette di essere visibile sul marketplace, ma resta modificabile e puoi ripubblicarlo in qualsiasi momento.") },
            )
        }
    }
}

/**
 * Lays out a rule row at least 48dp tall: an optional 18dp muted icon, a bold single-line label
 * weighted to take the free width, and the caller's trailing content pinned at the end.
 */
@Composable
private fun RuleRow(icon: ImageVector?, label: String, trailing: @Composable () -> Unit) {
    val c = GestTheme.colors
    Row(Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp).padding(horizontal = GestSpacing.lg, vertical = GestSpacing.md), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GestSpacing.md)) {
        if (icon != null) Icon(icon, contentDescription = null, tint = c.inkMuted, modifier = Modifier.size(18.dp))
        Text(label, modifier = Modifier.fillMaxWidth().weight(1f), color = c.ink, style = GestType.callout.copy(fontWeight = FontWeight.Bold), maxLines = 1)
        trailing()
    }
}

/**
 * Draws a 40dp square tap target with a centred bold label, used for the "-" and "+" hour buttons.
 */
@Composable
private fun StepperCell(onClick: () -> Unit, color: Color, label: String) {
    Box(Modifier.size(40.dp).clickable(onClick = onClick), contentAlignment = Alignment.Center) { Text(label, color = color, style = GestType.title3.copy(fontWeight = FontWeight.Bold)) }
}

/**
 * Draws a full-width button at least 52dp tall. It is filled with the signature colour when
 * prominent, or transparent with a hairline outline otherwise. `ena` combines `enabled` with not
 * loading, so a loading button can't be tapped and uses the disabled colours.
 */
@Composable private fun Cta(label: String, prominent: Boolean, enabled: Boolean, loading: Boolean, testTag: String?, onClick: () -> Unit) {
    val c = GestTheme.colors
    val ena = enabled && !loading
    // The test tag is added only when non-null. Background and border come before `clickable` and
    // `padding`, so the 14dp vertical padding lies inside both the drawn shape and the tap area.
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
        // While loading, a 16dp spinner replaces the label; it is white on the filled style and
        // signature-coloured on the outlined one.
        if (loading) CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(16.dp), color = if (prominent) Color.White else c.signature)
        else Text(label, color = if (prominent) Color.White else c.signature, style = GestType.callout.copy(fontWeight = FontWeight.Bold))
    }
}
