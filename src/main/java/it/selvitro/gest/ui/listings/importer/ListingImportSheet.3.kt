/*
 * Drives an import-from-URL flow in a modal bottom sheet, rendering one step for each phase the
 * view model exposes. The header close button and the sheet's dismiss request share one handler.
 * The sheet state's confirm callback and that handler both refuse to close while closing is
 * disabled. A lazy-list helper builds the preview from a header, optional notice, same-CIN and
 * error rows, a photo section, a footer and one row per field. The photo section lays candidate
 * photos out in a three-column grid, and tapping a photo toggles its URL in the view model's
 * selection.
 */
package it.selvitro.gest.ui.listings.importer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.theme.GestColors
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

/**
 * Bottom sheet "Importa da URL".
 *
 * Fasi (sealed [Phase]): Input → Loading → Preview → (Importing | Error).
 * Errori: copy Italian e bottone "Riprova" che torna all'input con l'URL precompilato.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ListingImportSheet(
  onDismiss: () -> Unit,
  onImported: (imported: Boolean) -> Unit,
  modifier: Modifier = Modifier,
  tenantFields: TenantFieldsRepository = koinInject(),
  viewModel: ListingImportViewModel? = null,
) {
  val colors = GestTheme.colors
  val isDark = LocalIsDark.current
  // An explicitly passed view model wins; otherwise Koin creates one, with the tenant fields
  // repository as its parameter.
  val vm = viewModel ?: koinViewModel { parametersOf(tenantFields) }

  val phase = vm.phase
  val isImporting = phase is Phase.Importing
  // Closing is disabled during Importing, and in Preview while the cover upload is Uploading or a
  // save is in flight; every other phase allows closing.
  val closeDisabled = isImporting ||
    (phase is Phase.Preview && (phase.coverUpload.state == ImportPhotoState.Uploading || phase.saving))
  // The remembered sheet state keeps the first confirm lambda, so it reads this updated state to
  // see the current value rather than the one from the first composition.
  val closeDisabledState = rememberUpdatedState(closeDisabled)
  // Only a move to Hidden is vetoed, and only while closing is disabled; other sheet transitions
  // always pass.
  val sheetState = rememberModalBottomSheetState(
    confirmValueChange = { it != SheetValue.Hidden || !closeDisabledState.value },
  )

  // Clears the view model before notifying the caller; when closing is disabled, both dismiss
  // requests and the header button do nothing.
  val handleClose = {
    if (!closeDisabled) {
      vm.reset()
      onDismiss()
    }
  }

  ModalBottomSheet(
    onDismissRequest = handleClose,
    sheetState = sheetState,
    containerColor = if (isDark) colors.bgModal else colors.bgApp,
    contentWindowInsets = { WindowInsets.navigationBars },
    dragHandle = null,
    modifier = modifier.testTag("import-sheet"),
  ) {
    Column(modifier = Modifier.fillMaxWidth()) {
      Header(phase = phase, onClose = handleClose)

      // Loading and Importing show only the URL; retry in Error calls the same reset as closing
      // but keeps the sheet open.
      when (phase) {
        Phase.Input -> InputStep(
          url = vm.url,
          onChange = vm::setUrl,
          onSubmit = vm::runImport,
        )
        Phase.Loading -> LoadingStep(url = vm.url)
        is Phase.Preview -> PreviewStep(model = vm, preview = phase)
        Phase.Importing -> ImportingStep(url = vm.url)
        is Phase.Error -> ErrorStep(
          kind = phase.kind,
          detail = phase.detail,
          url = vm.url,
          onRetry = vm::reset,
        )
      }
    }
  }
}

/**
 * Items appear in this order on screen; the same-CIN row is added only when model.isNew, and
 * fields use their key as item key, so duplicate keys in preview.fields would make the lazy list
 * throw.
 */
private fun LazyListScope.previewListContent(
  preview: ImportPreview,
  model: ListingImportViewModel,
  colors: GestColors,
) {
  item { PreviewHeader(colors, preview, model) }
  preview.notice?.let { notice -> item { PreviewNotice(notice, colors) } }
  if (model.isNew) {
    preview.sameCin?.let { sameCin -> item { PreviewSameCin(sameCin, colors, model) } }
  }
  model.error?.let { err -> item { PreviewError(err) } }

  if (preview.photos.isNotEmpty()) {
    item { PhotosSection(model, preview) }
  }
  item { PreviewFooter(colors) }
  items(preview.fields, key = { it.key }) { field ->
    PreviewField(field, model)
  }
}

@Composable
private fun PhotosSection(model: ListingImportViewModel, preview: ImportPreview) {
  val colors = GestTheme.colors
  // Photos already imported are excluded, e.g. 5 photos with 2 already imported give selectable 3,
  // which the subtitle and the all/none toggle compare against.
  val selectable = preview.photos.count { !it.alreadyImported }
  Card {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Column(modifier = Modifier.weight(1f)) {
        Text("Foto", color = colors.textPrimary, style = GestType.title3)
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
      // The toggle is hidden when nothing is selectable.
      if (selectable > 0) {
        // Compares counts only: with 3 of 3 chosen the label is "Nessuna" and tapping passes
        // false, otherwise "Tutte" passes true.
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
        row.forEach { item ->
          val selected = item.url in model.photos
          PhotoTile(
            photo = item,
            selected = selected,
            modifier = Modifier.weight(1f),
            onClick = { model.togglePhoto(item.url) },
          )
        }
        // Pads a short last row with weighted spacers so tiles keep a third of the width; 7 photos
        // give rows of 3, 3 and 1, the last padded with 2 spacers.
        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
      }
    }
  }
}

// ---------- Header ----------
