package it.selvitro.gest.ui.listings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import it.selvitro.gest.data.model.PhotoDTO
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import kotlin.math.roundToInt

@Composable
private fun PhotosCard(vm: ListingEditViewModel) {
    val colors = GestTheme.colors
    val context = LocalContext.current
    // Foto su cui e' aperto il menu azioni e foto in attesa di conferma eliminazione.
    var actionsPhoto by remember { mutableStateOf<PhotoDTO?>(null) }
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
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
            verticalAlignment = Alignment.Top,
        ) {
            // The offset state is remembered per URL, so after a reorder each tile keeps its own
            // drag value instead of inheriting the one for its slot.
            vm.photos.forEachIndexed { index, photo ->
                val tilePhoto = photo.url
                // Offset orizzontale del trascinamento in corso, legato all'URL della foto.
                var dragOffsetX by remember(tilePhoto) { mutableFloatStateOf(0f) }
                // This is derived only from the offset. A drag that lands back on exactly 0f draws
                // as idle: no raised tile and no highlighted border.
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
                // Position 0 is announced as the cover, matching the "Imposta come copertina"
                // action, which moves a photo to index 0.
                AsyncImage(
                    model = photo.url,
                    contentDescription = if (index == 0) "Foto 1, copertina" else "Foto ${index + 1}",
                    modifier =
                        tile
                            .pointerInput(photo.url, vm.photos.size) {
                                // The gesture block restarts when the photo URL or the photo count
                                // changes. The drag end adds the rounded shift to the tile's
                                // index, so moving one step right passes index + 1 to movePhoto.
                                detectHorizontalDragGestures(
                                    onDragEnd = {
                                        val shift = (dragOffsetX / tileStep).roundToInt()
                                        if (shift != 0) vm.movePhoto(photo, index + shift)
                                        dragOffsetX = 0f
                                    },
                                    onDragCancel = { dragOffsetX = 0f },
                                ) { change, dragAmount ->
                                    change.consume()
                                    // This accumulates the signed horizontal movement for the
                                    // whole gesture. Negative values mean a drag to the left, and
                                    // the rounded shift at drag end turns them into a lower target
                                    // index.
                                    dragOffsetX += dragAmount
                                }
                            }
                            .testTag("listing-photo-$index"),
                    contentScale = ContentScale.Crop,
                )
            }
            // The upload flag is passed to the tile; the picker result starts the upload straight
            // away.
            AddPhotoTile(vm.isUploadingPhoto) {
                // ImageOnly limits the system picker to images, so a video URI never reaches
                // uploadPhoto.
                pickImageLauncher.launch(
                    PickVisualMediaRequest(
                        ActivityResultContracts.PickVisualMedia.ImageOnly,
                    ),
                )
            }
        }
        // Upload, move and delete errors show under the row without hiding the photos already
        // loaded.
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
        // Reading the size at each recomposition keeps the title and move buttons in step with
        // uploads or deletions while the menu is open.
        val total = vm.photos.size
        // The confirm slot is empty because every action is a button in the body and closes the
        // menu itself.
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
                    // indexOf returns -1 when the tapped photo is no longer in the list. In that
                    // case, as for the first photo, the cover and move-left actions are hidden.
                    if (index > 0) {
                        TextButton(
                            onClick = {
                                vm.movePhoto(photo, 0)
                                actionsPhoto = null
                            },
                        ) { Text("Imposta come copertina", color = colors.signature) }
                        TextButton(
                            onClick = {
                                vm.movePhoto(photo, index - 1)
                                actionsPhoto = null
                            },
                        ) { Text("Sposta a sinistra", color = colors.signature) }
                    }
                    // The index >= 0 check covers the same missing-photo case. The last photo gets
                    // no move-right action.
                    if (index >= 0 && index < total - 1) {
                        TextButton(
                            onClick = {
                                vm.movePhoto(photo, index + 1)
                                actionsPhoto = null
                            },
                        ) { Text("Sposta a destra", color = colors.signature) }
                    }
                    // The action menu closes before the confirm dialog opens, so the two dialogs
                    // never show together. Deletion happens only from the confirm button.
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
