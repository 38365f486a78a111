/*
 * Shows, in a full-screen dialog, the data and document photos the guests of one booking sent, and
 * lets the user confirm that data or withdraw the confirmation. GuestDocumentsSheet owns all the
 * state. It reads the guests when it opens and renders one GuestCard per guest slot. Its top-bar
 * action writes the confirmation, then reads the guests again before calling onChanged. Tapping a
 * thumbnail reloads the guests and stores a (position, index) pair, which the sheet turns into a
 * URL from the current rows to open DocumentZoom; that viewer shows an image through Coil or, for
 * a PDF, the pages that PdfPages renders.
 */
package it.selvitro.gest.ui.today

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.data.ApiError
import it.selvitro.gest.data.api.stayGuests
import it.selvitro.gest.data.api.verifyStayGuests
import it.selvitro.gest.data.model.StayGuestDTO
import it.selvitro.gest.data.model.StayGuestsResponse
import it.selvitro.gest.ui.components.GestFullScreenDialog
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Full-screen sheet with the documents the guests of a stay sent. The single
 * action in the top bar confirms the guests' data, or cancels that confirmation.
 */
@Composable
fun GuestDocumentsSheet(
    bookingId: String,
    guestName: String,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
) {
    val api = GestAppGraph.api
    // Bound to this composition, so a running read or save is cancelled when the sheet leaves the
    // screen.
    val scope = rememberCoroutineScope()

    // Null while loading and on a blocking read failure.
    var guests by remember { mutableStateOf<StayGuestsResponse?>(null) }
    // Set by a failed read or save and cleared only by the next successful read. It can therefore
    // sit above guests that were loaded earlier.
    var loadError by remember { mutableStateOf<String?>(null) }
    // True while a confirm or cancel request runs. It disables the action and swaps its label for
    // an ellipsis, so a second tap cannot start a second request.
    var busy by remember { mutableStateOf(false) }
    // The (guest position, photo index) of a document opened fullscreen.
    var zoom by remember { mutableStateOf<Pair<Int, Int>?>(null) }

    /** Loads the stay's guests, writing either the result or an Italian blocking error. */
    suspend fun load() {
        try {
            guests = api.stayGuests(bookingId)
            loadError = null
        } catch (e: CancellationException) {
            // Cancellation must propagate.
            throw e
        } catch (e: Exception) {
            // A failure never clears guests, so after an earlier success the cards stay visible
            // under this message. Only an ApiError supplies its own text; any other exception gets
            // the generic Italian one.
            loadError = (e as? ApiError)?.message ?: "Non riesco a leggere i documenti."
        }
    }

    // Keyed on bookingId, so the read runs on first composition and again whenever bookingId
    // changes.
    LaunchedEffect(bookingId) { load() }

    GestFullScreenDialog(onDismiss = onDismiss) {
        val colors = GestTheme.colors

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.background)
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Does the same as dismissing the dialog: it calls onDismiss and saves nothing.
                Text(
                    text = "Chiudi",
                    style = GestType.body,
                    color = colors.ink,
                    modifier = Modifier.clickable(onClick = onDismiss).testTag("guest-docs-close"),
                )
                // weight(1f) gives the title all the width left between "Chiudi" and the action,
                // and maxLines keeps a long guest name to one line.
                Text(
                    text = "Documenti \u00b7 $guestName",
                    style = GestType.headline,
                    color = colors.textPrimary,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = GestSpacing.sm),
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
                // The action only appears once the guests are loaded and there is a label for them.
                guests?.let { verifyButtonLabel(it.rows) }?.let { label ->
                    val cancel = label == "Annulla conferma"
                    // Only the label text picks the direction: "Annulla conferma" sends false to
                    // verifyStayGuests, and any other label sends true.
                    val onClick: () -> Unit = {
                        scope.launch {
                            busy = true
                            try {
                                // The guests are read again, so the cards and the badge show
                                // the server's state.
                                api.verifyStayGuests(bookingId, !cancel)
                                // If the write succeeds but this read fails, the catch below shows
                                // the error and onChanged is skipped, even though the server state
                                // already changed.
                                guests = api.stayGuests(bookingId)
                                loadError = null
                                // Reached only after both the write and the reread succeed, so the
                                // caller is told about a change only once the sheet holds the new
                                // rows.
                                onChanged()
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                loadError = (e as? ApiError)?.message ?: "Non riesco a salvare la conferma."
                            } finally {
                                // In finally, so busy is reset after success, failure and
                                // cancellation alike, and the action cannot stay disabled.
                                busy = false
                            }
                        }
                    }
                    // While busy the text is an ellipsis and clicks are ignored, which keeps the
                    // top bar the same width.
                    Text(
                        text = if (busy) "\u2026" else label,
                        style = GestType.bodySemibold,
                        color = colors.ink,
                        modifier = Modifier.clickable(enabled = !busy, onClick = onClick).testTag("guest-docs-verify"),
                    )
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(GestSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(GestSpacing.lg),
            ) {
                // Independent of guests: with loaded guests the error shows above the summary, and
                // without them it replaces the spinner.
                if (loadError != null) {
                    Text(text = loadError ?: "", style = GestType.footnote, color = GestColor.statusCancelled)
                }

                val state = guests
                if (state != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Counts the rows marked submitted against the stay's total guest count.
                        // For example, 2 submitted rows in a stay of 4 guests gives "2 di 4 ospiti
                        // hanno inviato i dati".
                        Text(
                            text = "${state.rows.count { it.submitted }} di ${state.guests} ospiti hanno inviato i dati",
                            style = GestType.bodySemibold,
                            color = colors.ink,
                            modifier = Modifier.weight(1f),
                        )
                        // One verified row is enough for the summary badge, while each card shows
                        // its own state.
                        if (state.rows.any { it.verified }) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                Icon(
                                    Icons.Outlined.Verified,
                                    contentDescription = null,
                                    tint = GestColor.statusConfirmed,
                                    modifier = Modifier.size(14.dp),
                                )
                                Text(text = "Confermati", style = GestType.footnoteMedium, color = GestColor.statusConfirmed)
                            }
                        }
                    }

                    // The number of slots comes from guestCardCount, not from the row list. A slot
                    // with no row at that position still gets a card with dto null, shown as not
                    // yet sent.
                    for (i in 0 until guestCardCount(state)) {
                        // onOpenPhoto reads the guests again before setting zoom, so the URL is
                        // looked up in fresh rows. load catches its own errors, so after a failed
                        // read zoom is still set and resolves against the rows already held.
                        GuestCard(
                            position = i,
                            dto = state.rows.firstOrNull { it.position == i },
                            onOpenPhoto = { index -> scope.launch { load(); zoom = i to index } },
                        )
                    }

                    Text(
                        text = "Le foto dei documenti si cancellano da sole 7 giorni dopo la partenza; i dati restano per la tassa di soggiorno.",
                        style = GestType.caption,
                        color = colors.textTertiary,
                    )
                } else if (loadError == null) {
                    // The spinner shows only while there are neither guests nor an error, which in
                    // practice means the first read is still running.
                    Box(Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(24.dp), color = colors.textSecondary, strokeWidth = 2.dp)
                    }
                }
            }
        }
    }

    // Resolves the pair against the current rows by position, then by index. For example, zoom =
    // (1, 2) against a row at position 1 with two URLs gives getOrNull(2) = null, so no viewer
    // opens while zoom stays set.
    val shown = zoom?.let { (i, index) -> guests?.rows?.firstOrNull { it.position == i }?.documentUrls?.getOrNull(index) }
    if (shown != null) {
        // Closing clears only zoom. The guests and the sheet behind the viewer stay as they are.
        DocumentZoom(shown) { zoom = null }
    }
}

/** One guest's card: status, identity, document, photos and note. */
@Composable
private fun GuestCard(
    position: Int,
    dto: StayGuestDTO?,
    onOpenPhoto: (Int) -> Unit,
) {
    val colors = GestTheme.colors
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surfaceRaised, shape)
            .border(GestBorder.hairline, colors.border, shape)
            .padding(GestSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The position is zero-based, so position 0 reads "Ospite 1 · capogruppo" and position
            // 2 reads "Ospite 3".
            Text(
                text = "Ospite ${position + 1}" + if (position == 0) " \u00b7 capogruppo" else "",
                style = GestType.headline,
                color = colors.ink,
                modifier = Modifier.weight(1f),
            )
            // Three states: submitted and verified gives "Confermato"; submitted but not verified
            // gives "Inviato"; a missing row or an unsubmitted one gives "Non ancora inviato".
            if (dto != null && dto.submitted) {
                val verified = dto.verified
                val tone = if (verified) GestColor.statusConfirmed else colors.accentBlue
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Icon(
                        if (verified) Icons.Outlined.Verified else Icons.Outlined.CheckCircle,
                        contentDescription = null,
                        tint = tone,
                        modifier = Modifier.size(13.dp),
                    )
                    Text(text = if (verified) "Confermato" else "Inviato", style = GestType.caption, color = tone)
                }
            } else {
                Text(text = "Non ancora inviato", style = GestType.caption, color = colors.textTertiary)
            }
        }

        // Details appear only for submitted rows. A missing or unsubmitted guest shows just the
        // header line.
        if (dto != null && dto.submitted) {
            // Null parts are dropped before joining. If both names are null the value is empty,
            // and Fact shows a dash.
            Fact(label = "Nome", value = listOfNotNull(dto.firstName, dto.lastName).joinToString(" "))
            Fact(label = "Sesso", value = sexLabel(dto.sex))
            Fact(label = "Nascita", value = birthLabel(dto.birthDate, dto.birthPlace))
            // Null → explicit dash, no blank.
            Fact(label = "Cittadinanza", value = dto.citizenship?.let { countryName(it) } ?: "\u2014")

            // Unlike the other facts, the whole "Documento" row is omitted when documentType is
            // null. Otherwise the non-null parts are joined, for example "<type label> · AB123 ·
            // rilasciato da <issuer>".
            dto.documentType?.let { docType ->
                val doc = listOfNotNull(
                    docTypeLabel(docType),
                    dto.documentNumber,
                    dto.documentIssuedBy?.let { "rilasciato da $it" },
                ).joinToString(" \u00b7 ")
                Fact(label = "Documento", value = doc)
            }
            // A null list counts as empty. The index passed to onOpenPhoto is the index into
            // documentUrls, and the sheet uses that same index to find the URL again.
            val photos = dto.documentUrls ?: emptyList()
            if (photos.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(GestSpacing.md), verticalAlignment = Alignment.Top) {
                    photos.forEachIndexed { index, url ->
                        DocumentThumb(url = url, modifier = Modifier.clickable { onOpenPhoto(index) }.testTag("guest-docs-photo-$position-$index"))
                    }
                }
            }
            // photoNote gets both the row and the slot position, and its text appears only when it
            // returns a value.
            val note = photoNote(dto, position)
            if (note != null) {
                Text(text = note, style = GestType.caption, color = colors.textTertiary)
            }
        }
    }
}

/** Label/value row. Empty text → dash (not blank). */
@Composable
private fun Fact(label: String, value: String) {
    val colors = GestTheme.colors
    Row(verticalAlignment = Alignment.Top) {
        // The fixed 110dp label column lines the values up across every Fact row in a card.
        Text(label, style = GestType.footnote, color = colors.textSecondary, modifier = Modifier.width(110.dp))
        Text(value.ifEmpty { "\u2014" }, style = GestType.body, color = colors.textPrimary)
    }
}

/** Image request for a guest document, with Coil's disk cache turned off. */
private fun noDiskCache(context: Context, url: String): ImageRequest =
    ImageRequest.Builder(context).data(url).diskCachePolicy(CachePolicy.DISABLED).build()

/** Thumbnail of a document: the image, or a tile for a PDF. */
@Composable
private fun DocumentThumb(url: String, modifier: Modifier) {
    val colors = GestTheme.colors
    val shape = RoundedCornerShape(8.dp)
    // The flag picks the PDF icon or the generic document icon on the same grey tile.
    val placeholder: @Composable (Boolean) -> Unit = { pdf ->
        Box(
            Modifier.fillMaxSize().background(colors.border),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (pdf) Icons.Outlined.PictureAsPdf else Icons.Outlined.Description,
                contentDescription = null,
                tint = colors.textSecondary,
            )
        }
    }
    // The caller's modifier, which carries the click and test tag, comes first. The fixed
    // 150×100dp size and the rounded clip are then added to it.
    Box(modifier = modifier.size(width = 150.dp, height = 100.dp).clip(shape), contentAlignment = Alignment.TopStart) {
        // A PDF is never fetched for its thumbnail; only the URL check decides that the tile is
        // shown.
        if (isPdfUrl(url)) {
            placeholder(true)
        } else {
            val context = LocalContext.current
            // Crop fills the whole thumbnail. Loading and error both show the generic tile, so a
            // failed image looks the same as one still loading.
            SubcomposeAsyncImage(
                model = noDiskCache(context, url),
                contentDescription = "Documento",
                modifier = Modifier.fillMaxSize(),
                loading = { placeholder(false) },
                error = { placeholder(false) },
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/** Fullscreen document viewer: the image, or the pages of a PDF. */
@Composable
private fun DocumentZoom(url: String, onClose: () -> Unit) {
    // A separate full-screen dialog, composed by the sheet alongside its own. Dismissing it calls
    // onClose, which clears the sheet's zoom.
    GestFullScreenDialog(onDismiss = onClose) {
        val colors = GestTheme.colors

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.background)
                .statusBarsPadding()
                .navigationBarsPadding(),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Chiudi",
                style = GestType.body,
                color = colors.ink,
                modifier = Modifier
                    .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.md)
                    .clickable(onClick = onClose)
                    .testTag("guest-docs-zoom-close"),
            )
            Box(
                modifier = Modifier.fillMaxSize().padding(GestSpacing.lg),
                contentAlignment = Alignment.Center,
            ) {
                if (isPdfUrl(url)) {
                    PdfPages(url)
                } else {
                    val context = LocalContext.current
                    // Fit keeps the whole document visible in the viewer, unlike the cropped
                    // thumbnail. A failed load shows the same text as a failed read in the sheet.
                    SubcomposeAsyncImage(
                        model = noDiskCache(context, url),
                        contentDescription = "Documento",
                        modifier = Modifier.fillMaxSize(),
                        loading = {
                            CircularProgressIndicator(Modifier.size(24.dp), color = colors.textSecondary, strokeWidth = 2.dp)
                        },
                        error = {
                            Text(text = "Non riesco a leggere i documenti.", style = GestType.footnote, color = colors.textSecondary)
                        },
                        contentScale = ContentScale.Fit,
                    )
                }
            }
        }
    }
}

/** Renders the pages of a PDF document off the main thread and lists them. */
@Composable
private fun PdfPages(url: String) {
    val colors = GestTheme.colors
    val context = LocalContext.current
    // The producer restarts when url changes. The render runs on the IO dispatcher, so the
    // blocking work stays off the main thread, and its Result carries either the page bitmaps or
    // the failure.
    val result by produceState<Result<List<Bitmap>>?>(initialValue = null, url) {
        value = withContext(Dispatchers.IO) { renderPdfPages(url, context) }
    }
    // Null means the render has not finished. A failed Result shows the error text instead of the
    // pages.
    when (val r = result) {
        null -> CircularProgressIndicator(Modifier.size(24.dp), color = colors.textSecondary, strokeWidth = 2.dp)
        else -> {
            val pages = r.getOrNull()
            if (pages == null) {
                Text(text = "Non riesco a leggere i documenti.", style = GestType.footnote, color = colors.textSecondary)
            } else {
                // A successful render with no pages gives an empty list and no message. Each page
                // fills the width, and its height follows from its aspect ratio.
                LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(GestSpacing.md)) {
                    items(pages) { page ->
                        Image(
                            bitmap = page.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxWidth(),
                            contentScale = ContentScale.FillWidth,
                        )
                    }
                }
            }
        }
    }
}
