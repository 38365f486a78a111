/*
 * Renders the day-operations screen for one date, fed by a TodayViewModel that holds that day's
 * bookings, channel data, city tax, sync errors, cleanings, properties and autosaved per-stay ops.
 * TodayScreen shows either the scrolling list or the dossier of one stay, and can lay a
 * guest-documents sheet over either. Both the selected stay and the documents sheet are kept only
 * as booking ids and are looked up again in the current `today` rows on every recomposition. The
 * list starts with a header holding the date navigator and the KPIs, then lists sync errors,
 * arrivals, departures, in-house stays, cleanings and up to five upcoming stays. Rows get the
 * guest name, flag, adults and times from the TodayViewModel extension helpers, which put
 * autosaved ops ahead of channel-imported data and that ahead of the booking's own fields.
 */
package it.selvitro.gest.ui.today

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.components.GestStatusView
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.data.model.BookingRowDTO
import it.selvitro.gest.data.model.SyncErrorDTO
import it.selvitro.gest.ui.home.italianSyncError
import it.selvitro.gest.ui.home.platformDisplayName
import it.selvitro.gest.ui.home.todayRome
import it.selvitro.gest.ui.stay.StayTimeline
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import it.selvitro.gest.ui.components.GestBackBar
import it.selvitro.gest.ui.components.GestDivider
import it.selvitro.gest.ui.theme.GestType
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material3.Icon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import it.selvitro.gest.ui.theme.GestBorder
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.shape.CircleShape
import it.selvitro.gest.data.model.StayOpsDTO
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import it.selvitro.gest.ui.components.channelLabel
import it.selvitro.gest.ui.theme.GestColor
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import it.selvitro.gest.ui.components.GestAsyncPhoto
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import it.selvitro.gest.data.model.CleaningTaskDTO

/**
 * Entry composable for the day screen. backDateIso picks the date, onBack leaves the screen, and
 * onOpenBooking receives a booking id from the dossier. It decides between dossier and list, and
 * adds the documents sheet, from two saved ids rather than from stored rows.
 */
@Composable
fun TodayScreen(
    backDateIso: String?,
    onBack: () -> Unit,
    onOpenBooking: (String) -> Unit,
) {
    // Con una data esplicita il ViewModel ha una chiave separata da
    // quella di "oggi"; senza data (o se non leggibile) si usa oggi.
    val vmKey = "today-${backDateIso ?: "oggi"}"
    // viewModel(key) gives back the instance already stored under vmKey, so the factory lambda
    // only runs the first time a key is seen. For example, a null backDateIso always maps to
    // "today-oggi" and reuses that model.
    val model: TodayViewModel = viewModel(key = vmKey) {
        val day = backDateIso?.let { StayTimeline.parseDay(it) } ?: todayRome()
        TodayViewModel(GestAppGraph.api, day)
    }
    // Keyed on Unit, so start() runs each time TodayScreen enters composition and not on
    // recompositions.
    LaunchedEffect(Unit) { model.start() }

    // Il dossier si apre al posto della lista, nello stesso schermo.
    // Selezione e sheet documenti sono salvati con rememberSaveable.
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    // Kept apart from selectedId, so the sheet has its own open state. It is drawn after the list
    // or dossier, so it appears on top of either.
    var documentsId by rememberSaveable { mutableStateOf<String?>(null) }

    // id memorizzato → riga viva (arrivi/partenze/in casa/prossimi).
    val stay = selectedId?.let { id ->
        model.today?.let { t ->
            stayRows(t.arrivals, t.departures, t.inHouse, t.upcoming)
        }?.find { it.first.id == id }
    }

    // stay is null when nothing is selected, when today has not loaded yet, or when the saved id
    // is missing from the current rows (for example after changing the day). In those cases the
    // list is shown, but selectedId is kept, so the dossier comes back if the row reappears.
    if (stay != null) {
        // Il back chiude il dossier e torna alla lista. `key(id)`:
        // cambiare ospite ri-crea il dossier invece di riusarne lo stato.
        BackHandler { selectedId = null }
        key(stay.first.id) {
            TodayDossier(
                model = model,
                row = stay.first,
                kind = stay.second,
                onClose = { selectedId = null },
                onOpenBooking = onOpenBooking,
                onOpenDocuments = { dto -> documentsId = dto.id },
            )
        }
    } else {
        // Only the id is saved on click; the dossier is then built from the live row found through
        // stayRows.
        TodayList(model, onBack) { dto -> selectedId = dto.id }
    }

    // Sheet documenti dell'ospite scelto dal dossier.
    val docsRow = documentsId?.let { id ->
        model.today?.let { t ->
            stayRows(t.arrivals, t.departures, t.inHouse, t.upcoming)
        }?.find { it.first.id == id }?.first
    }
    // The documents sheet is resolved the same way as the dossier. It gets the guest name from
    // stayGuestName with the same ops and channel inputs that nameOf uses. The third argument
    // reports a documents change to the model, and the fourth clears documentsId to close the
    // sheet.
    if (docsRow != null) {
        GuestDocumentsSheet(
            docsRow.id,
            stayGuestName(
                docsRow,
                model.autosave.ops[docsRow.id],
                model.today?.channel?.get(docsRow.id),
            ),
            { model.documentsChanged(docsRow.id) },
            { documentsId = null },
        )
    }
}

/**
 * Aggregato stay-oriented della cronologia di giornata: arrivi, partenze,
 * "in casa" e al massimo cinque upcoming, ciascuno col suo [StayKind].
 */
fun stayRows(
    arrivals: List<BookingRowDTO>,
    departures: List<BookingRowDTO>,
    inHouse: List<BookingRowDTO>,
    upcoming: List<BookingRowDTO>,
): List<Pair<BookingRowDTO, StayKind>> =
    (
        arrivals.map { it to StayKind.Arrival } +
            departures.map { it to StayKind.Departure } +
            inHouse.map { it to StayKind.InHouse }
        ) + upcoming.take(5).map { it to StayKind.Upcoming }

/**
 * Lays out the today list: an error status, a loading indicator, or the
 * arrivals, departures, in-house, cleaning and upcoming sections.
 */
@Composable
private fun TodayList(model: TodayViewModel, onBack: () -> Unit, onItemClick: (BookingRowDTO) -> Unit) {
    // Column, in order: header, then one of three states (error, loading, content) picked by the
    // `when` below.
    val c = GestTheme.colors
    Column(Modifier.fillMaxSize().background(c.background).statusBarsPadding()) {
        TopBar(model, onBack)
        val t = model.today
        val loadError = model.loadError
        // The branch order matters. The error view shows only while there is no data, so if data
        // is already on screen and a later load fails, the old day stays visible with no error
        // shown.
        when {
            // The retry action calls model.load directly, so it reloads the data without running
            // start() again.
            t == null && loadError != null ->
                GestStatusView(Icons.Outlined.WarningAmber, "Impossibile caricare la giornata", loadError, actionTitle = "Riprova", onAction = model::load)
            t == null ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(26.dp), color = c.textSecondary, strokeWidth = 2.dp)
                }
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(GestSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(GestSpacing.lg),
            ) {
                // The sync-errors section only exists when errors are present, and it sits at the
                // top of the content.
                if (t.syncErrors.isNotEmpty()) SyncErrorsSection(t.syncErrors)
                BookingSection(model, "Arrivano", t.arrivals, StayKind.Arrival, "Nessun arrivo", onItemClick)
                BookingSection(model, "Partono", t.departures, StayKind.Departure, "Nessuna partenza", onItemClick)
                InHouseSection(model, t.inHouse, onItemClick)
                // The cleaning section is always shown, even while cleanings are still null;
                // CleaningSection handles that case.
                CleaningSection(model)
                // Capped at five rows, the same cap stayRows uses. A stay the list can show can
                // therefore always be found again for the dossier. The empty text is "" because
                // this branch is skipped when the list is empty.
                if (t.upcoming.isNotEmpty())
                    BookingSection(model, "Prossimi arrivi", t.upcoming.take(5), StayKind.Upcoming, "", onItemClick)
            }
        }
    }
}

// Header of the day screen: back bar, title and subtitle, date navigator and KPIs,
// closed by a divider.
@Composable
private fun TopBar(model: TodayViewModel, onBack: () -> Unit) {
    // Raised-surface header placed above the scrolling content, so it stays fixed while the
    // sections scroll.
    val colors = GestTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surfaceRaised),
    ) {
        GestBackBar(onBack)
        Column(
            modifier = Modifier.padding(
                start = GestSpacing.lg,
                end = GestSpacing.lg,
                bottom = GestSpacing.md,
            ),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.md),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    "La giornata",
                    color = colors.ink,
                    style = GestType.homeKPIValue(22.0),
                )
                // The subtitle depends on whether the selected date is today (Rome time).
                Text(
                    if (model.date == todayRome()) "Tutte le operazioni di oggi" else "Operazioni del giorno",
                    color = colors.textSecondary,
                    style = GestType.footnote,
                )
            }
            // The date navigator and the KPIs both read the model directly, so they recompose when
            // the model's date, today or cleanings change.
            DateNavigator(model)
            Kpis(model)
        }
        GestDivider()
    }
}

/**
 * Pill-shaped control with three tap targets. The left arrow calls shift(-1), the date label calls
 * goToday(), and the right arrow calls shift(1). Each has a test tag, and the arrows also have
 * spoken descriptions.
 */
@Composable
private fun DateNavigator(model: TodayViewModel) {
    val colors = GestTheme.colors
    Row(
        modifier = Modifier
            .background(colors.card, RoundedCornerShape(GestRadius.lg))
            .border(GestBorder.hairline, colors.border, RoundedCornerShape(GestRadius.lg)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(40.dp).clickable { model.shift(-1) }
                .semantics { contentDescription = "Giorno prima" }.testTag("today-prev"),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowLeft, contentDescription = null, tint = colors.ink)
        }
        // The 190-dp minimum width keeps the arrows in the same place whenever the long date label
        // is narrower than that. The label's own icons carry no description.
        Row(
            modifier = Modifier.widthIn(min = 190.dp).clickable { model.goToday() }.testTag("today-date"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        ) {
            Icon(Icons.Outlined.CalendarToday, contentDescription = null, tint = colors.ink, modifier = Modifier.size(15.dp))
            Text(todayLongDay(model.date), color = colors.ink, maxLines = 1, style = GestType.bodySemibold)
        }
        Box(
            modifier = Modifier.size(40.dp).clickable { model.shift(1) }
                .semantics { contentDescription = "Giorno dopo" }.testTag("today-next"),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null, tint = colors.ink)
        }
    }
}

/**
 * Four KPI tiles of equal width. Each gets weight(1f) from this Row, and Kpi applies that modifier
 * before its own.
 */
@Composable
private fun Kpis(model: TodayViewModel) {
    // While today is null, the three booking counts show "0" instead of waiting for data.
    val today = model.today
    Row(horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm), verticalAlignment = Alignment.Top) {
        Kpi("Arrivi", (today?.arrivals?.size ?: 0).toString(), HomeTodayTab.Arrivals.tint, Modifier.weight(1f))
        Kpi("Partenze", (today?.departures?.size ?: 0).toString(), HomeTodayTab.Departures.tint, Modifier.weight(1f))
        Kpi("In casa", (today?.inHouse?.size ?: 0).toString(), HomeTodayTab.InHouse.tint, Modifier.weight(1f))
        // cleaningsValue receives model.cleanings as it is, possibly null, and formats it itself.
        Kpi("Pulizie", cleaningsValue(model.cleanings), HomeTodayTab.Cleanings.tint, Modifier.weight(1f))
    }
}

/**
 * One KPI tile. The label and the value share the tint, and the tint is reused at 7% alpha for the
 * fill and 25% for the border.
 */
@Composable
private fun Kpi(label: String, value: String, tint: Color, modifier: Modifier) {
    Column(
        modifier
            .heightIn(min = 50.dp)
            .background(tint.copy(alpha = 0.07f), RoundedCornerShape(10.dp))
            .border(GestBorder.hairline, tint.copy(alpha = 0.25f), RoundedCornerShape(10.dp))
            .padding(horizontal = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(label, color = tint, maxLines = 1, style = GestType.caption)
        Text(value, color = tint, maxLines = 1, style = GestType.homeKPIValue(20.0))
    }
}

// Title + pastel count chip
@Composable
private fun SectionHeader(
  title: String,
  count: String,
  tint: Color,
) {
  // The title takes weight(1f), which pushes the count chip to the end of the row whatever the
  // title's length.
  Row(
    modifier = Modifier.fillMaxWidth(),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      modifier = Modifier.weight(1f),
      text = title,
      style = GestType.headline,
      color = GestTheme.colors.ink,
    )
    Text(
      modifier =
        Modifier
          .background(tint.copy(alpha = 0.12f), CircleShape)
          .padding(horizontal = 8.dp, vertical = 2.dp),
      text = count,
      style = GestType.captionSemibold,
      color = tint,
    )
  }
}

// Departures use the departures tint; every other kind uses the arrivals tint.
private fun sectionTint(kind: StayKind): Color =
  (if (kind == StayKind.Departure) HomeTodayTab.Departures else HomeTodayTab.Arrivals).tint

/**
 * Header plus one StayRowCard per booking, all sharing the tint from sectionTint(kind). The header
 * count is the size of the list passed in, so for upcoming stays it is the capped count.
 */
@Composable
private fun BookingSection(
  model: TodayViewModel,
  title: String,
  list: List<BookingRowDTO>,
  kind: StayKind,
  emptyText: String,
  onClick: (BookingRowDTO) -> Unit,
) {
  val tint = sectionTint(kind)
  Column(
    verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
  ) {
    SectionHeader(title = title, count = list.size.toString(), tint = tint)
    // The empty text shows only when there are no rows. Callers that pass "" get a blank line
    // here.
    if (list.isEmpty()) {
      Text(
        text = emptyText,
        style = GestType.footnote,
        color = GestTheme.colors.textTertiary,
      )
    }
    list.forEach { dto ->
      StayRowCard(model = model, dto = dto, kind = kind, accent = tint, onClick = { onClick(dto) })
    }
  }
}
/**
 * Uses the first property whose id matches. It returns null when no property matches or the match
 * has no cover, and PropertyThumb then draws a plain box.
 */
fun TodayViewModel.cover(propertyId: String): String? = properties.firstOrNull { it.id == propertyId }?.coverImageUrl
/**
 * Falls back to a default StayOpsDTO, so callers never deal with a missing ops entry.
 */
fun TodayViewModel.opsOf(id: String): StayOpsDTO = autosave.ops[id] ?: StayOpsDTO()
/**
 * Same inputs as the documents-sheet name in TodayScreen, so the row and the sheet build the name
 * the same way.
 */
fun TodayViewModel.nameOf(b: BookingRowDTO): String = stayGuestName(b, autosave.ops[b.id], today?.channel?.get(b.id))
/**
 * Null when no channel entry exists for the id or it has no guestCountry, in which case no flag
 * Text is emitted.
 */
fun TodayViewModel.flagOf(id: String): String? = flagEmoji(today?.channel?.get(id)?.guestCountry)
// adults: operator-entered ops first, then channel-imported, then the booking's guest count.
fun TodayViewModel.adultsOf(b: BookingRowDTO): Int? = autosave.ops[b.id]?.adults ?: today?.channel?.get(b.id)?.adults ?: b.guests

/**
 * Stay row card: a hairline-bordered 14-dp bubble with an 84×72-dp thumb carrying a
 * channel chip, the guest name with flag, the accommodation title, a guests-count line,
 * and a trailing time chip (or the start date for upcoming stays) plus a progress ring.
 */
@Composable
private fun StayRowCard(
    model: TodayViewModel,
    dto: BookingRowDTO,
    kind: StayKind,
    accent: Color,
    onClick: () -> Unit,
) {
    val cs = GestTheme.colors
    // ops is never null here (see opsOf), so the time and progress reads below need no null
    // checks.
    val ops = model.opsOf(dto.id)
    val cityTax = model.today?.cityTax?.get(dto.id)
    // stayProgress returns a (done, total) pair, worked out from the ops, the kind and this
    // booking's city-tax entry. Only arrival and departure rows draw it.
    val (pDone, pTotal) = stayProgress(ops, kind, cityTax)
    // Departure rows show the departure time; other rows show the arrival time
    // (ops override first, then the channel's arrival time).
    val timeLabel = if (kind == StayKind.Departure) ops.departureTime
        else (ops.arrivalTime ?: model.today?.channel?.get(dto.id)?.arrivalTime)

    // One shape is used for clip, border and the click ripple. clip comes before background and
    // clickable so both stay inside the rounded corners.
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(cs.card)
            .border(GestBorder.hairline, cs.border, shape)
            .clickable(onClick = onClick)
            .testTag("today-row-${dto.id}")
            .padding(GestSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
    ) {
        // 84×72-dp thumb with a channel chip bottom-left.
        Box(
            modifier = Modifier
                .size(width = 84.dp, height = 72.dp)
                .clip(RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.BottomStart,
        ) {
            // Box stacks its children in order, so the channel chip is drawn over the thumb at the
            // bottom-start corner.
            PropertyThumb(model.cover(dto.propertyId))
            // The chip's fill comes from GestColor.accountingChannel of the raw channel value, and
            // its text from channelLabel.
            Text(
                text = channelLabel(dto.channel),
                modifier = Modifier
                    .padding(4.dp)
                    .background(GestColor.accountingChannel(dto.channel.raw), RoundedCornerShape(4.dp))
                    .padding(horizontal = 5.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 9.sp,
                fontWeight = FontWeight.Medium,
            )
        }

        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // weight(1f, fill = false) lets a long name shrink and end in an ellipsis, while
                // the flag stays right after it instead of being pushed out.
                Text(
                    text = model.nameOf(dto),
                    modifier = Modifier.weight(1f, fill = false),
                    color = cs.ink,
                    style = GestType.headline,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                model.flagOf(dto.id)?.let { Text(it) }
            }
            Text(
                text = dto.propertyTitle,
                color = cs.textSecondary,
                style = GestType.footnote,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Guests count line; falls back to a prompt when no count is known.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Icon(
                    Icons.Outlined.PersonOutline,
                    contentDescription = null,
                    tint = cs.textSecondary,
                    modifier = Modifier.size(12.dp),
                )
                // adultsOf returns null only when ops, channel and the booking all lack a count,
                // which leads to the "Ospiti da chiedere" prompt.
                val adults = model.adultsOf(dto)
                Text(
                    text = adults?.let { adultsLabel(it) } ?: "Ospiti da chiedere",
                    color = cs.textSecondary,
                    style = GestType.caption,
                )
            }
        }

        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The Departure branch and the else branch draw the same chip; timeLabel already holds
            // the right time for the kind. A missing time shows "—:—" on a tertiary grey fill
            // instead of the accent.
            when (kind) {
                StayKind.Departure -> Text(
                    text = timeLabel ?: "—:—",
                    modifier = Modifier
                        .background(if (timeLabel == null) cs.textTertiary else accent, CircleShape)
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    color = Color.White,
                    style = GestType.footnoteMedium,
                )
                // Upcoming rows show whenLabel(dateStart) as plain text instead of a time chip.
                StayKind.Upcoming -> Text(
                    text = whenLabel(dto.dateStart),
                    color = cs.ink,
                    style = GestType.captionSemibold,
                )
                else -> Text(
                    text = timeLabel ?: "—:—",
                    modifier = Modifier
                        .background(
                            if (timeLabel == null) cs.textTertiary else accent,
                            CircleShape,
                        )
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    color = Color.White,
                    style = GestType.footnoteMedium,
                )
            }
            // The progress ring only appears on arrival and departure rows.
            if (kind != StayKind.Upcoming && kind != StayKind.InHouse) {
                ProgressRing(done = pDone, total = pTotal, color = accent)
            }
        }
    }
}

// Shows the property photo, or a plain border-coloured box when there is no photo.
@Composable
fun PropertyThumb(photoUrl: String?, modifier: Modifier = Modifier.fillMaxSize()) {
    // A null URL gives a box filled with the border colour at the same size, so the layout does
    // not shift when a photo is missing.
    if (photoUrl == null) {
        Box(modifier.background(GestTheme.colors.border))
    } else {
        GestAsyncPhoto(photoUrl, modifier)
    }
}

// Circular progress indicator with a "done/total" label; turns to the confirmed colour when complete.
@Composable
private fun ProgressRing(done: Int, total: Int, color: Color) {
    val c = GestTheme.colors
    // A finished task switches the ring to the confirmed colour. With 0/0 the colour also
    // switches, but no arc is drawn because of the total > 0 guard.
    val ringColor = if (done == total) GestColor.statusConfirmed else color
    Box(
        modifier = Modifier
            .size(36.dp)
            .semantics { contentDescription = "$done di $total fatti" },
        contentAlignment = Alignment.Center,
    ) {
        // The 1.5-dp padding is half the 3-dp stroke, so a stroke centred on the circle's edge
        // stays inside the 36-dp box.
        Canvas(modifier = Modifier.fillMaxSize().padding(1.5.dp)) {
            val strokePx = 3.dp.toPx()
            // A full circle in the border colour is drawn first as the track, and the progress arc
            // is drawn over it.
            drawCircle(color = c.border, style = Stroke(width = strokePx))
            // The guard avoids dividing by zero when total is 0. Example: done 2 of total 4 gives
            // a 180° sweep, clockwise from 12 o'clock (−90°).
            if (total > 0 && done > 0) {
                drawArc(
                    color = ringColor,
                    startAngle = -90f,
                    sweepAngle = done * 360f / total,
                    useCenter = false,
                    topLeft = Offset.Zero,
                    size = Size(size.width, size.height),
                    style = Stroke(width = strokePx, cap = StrokeCap.Round),
                )
            }
        }
        // The centred text repeats the same done/total figures given in the semantics description.
        Text(text = "$done/$total", color = c.textSecondary, fontSize = 10.sp, fontWeight = FontWeight.Medium)
    }
}

// The in-house section: lists the bookings currently in house in one card,
// each row opening the booking through onClick.
@Composable
private fun InHouseSection(
    model: TodayViewModel,
    list: List<BookingRowDTO>,
    onClick: (BookingRowDTO) -> Unit,
) {
    val colors = GestTheme.colors
    val tint = HomeTodayTab.InHouse.tint
    val shape = RoundedCornerShape(14.dp)
    Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
        // The header count is the size of the in-house list; unlike BookingSection there is no
        // empty text, only an empty card.
        SectionHeader("In casa", list.size.toString(), tint)
        Column(
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(colors.card)
                .border(GestBorder.hairline, colors.border, shape),
        ) {
            // A divider is drawn before every row except the first, so it only separates rows.
            list.forEachIndexed { i, dto ->
                if (i > 0) GestDivider()
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onClick(dto) }
                        .testTag("today-row-${dto.id}")
                        .padding(horizontal = GestSpacing.md, vertical = GestSpacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
                ) {
                    // A smaller thumb than StayRowCard's 84×72 dp; PropertyThumb fills the clipped
                    // 44×34-dp box.
                    Box(Modifier.size(44.dp, 34.dp).clip(RoundedCornerShape(6.dp))) {
                        PropertyThumb(model.cover(dto.propertyId))
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(
                                model.nameOf(dto),
                                color = colors.ink,
                                style = GestType.bodySemibold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f, false),
                            )
                            model.flagOf(dto.id)?.let { Text(it, fontSize = 12.sp) }
                        }
                        Text(dto.propertyTitle, color = colors.textSecondary, style = GestType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // Without stored ops the stay counts as checked in.
                    val chk = model.autosave.ops[dto.id]?.checkedIn ?: true
                    // The icon shows checked or unchecked in the in-house tint either way. The
                    // row's click opens the booking and does not toggle the check.
                    Icon(
                        if (chk) Icons.Outlined.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
                        null,
                        tint = tint,
                    )
                }
            }
        }
    }
}

// The cleaning section lists the day's cleaning tasks under a header and a count of those marked done.
// ── Pulizie ───────────────────────────────────────────────────────────────────────
@Composable private fun CleaningSection(model: TodayViewModel) {
    // Cleaning list read from the model. A null list means not loaded yet and is treated as empty
    // for counting.
    val colors = GestTheme.colors
    val tint = HomeTodayTab.Cleanings.tint
    val cleanings = model.cleanings ?: emptyList()

    Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
        // Only the exact status string "fatta" counts as done. With nothing loaded the header
        // reads "0/0".
        val fatte = cleanings.count { it.status == "fatta" }
        SectionHeader(title = "Pulizie", count = "$fatte/${cleanings.size}", tint = tint)

        // The empty message only appears once the list has loaded.
        if (model.cleanings != null && cleanings.isEmpty()) {
            Text("Nessuna pulizia in programma", color = colors.textTertiary, style = GestType.footnote)
        }
        // One CleaningCard per task in model order; with a null or empty list nothing is drawn
        // here.
        cleanings.forEach { dto -> CleaningCard(model, dto, tint) }
    }
}

// Cleaning task card in the today list: property thumbnail, title, assignee and a tappable status row
// that cycles the task status.
@Composable
private fun CleaningCard(model: TodayViewModel, dto: CleaningTaskDTO, accent: Color) {
    // Row of thumb, property title with assignee, and a status control. The status colour switches
    // to confirmed once the task is "fatta".
    val c = GestTheme.colors
    val shape = RoundedCornerShape(GestRadius.lg)
    val tint = if (dto.status == "fatta") GestColor.statusConfirmed else accent
    Row(
        Modifier
            .fillMaxWidth()
            .background(c.card, shape)
            .border(GestBorder.hairline, c.border, shape)
            .padding(GestSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
    ) {
        Box(Modifier.size(width = 44.dp, height = 34.dp).clip(RoundedCornerShape(6.dp)), contentAlignment = Alignment.TopStart) {
            PropertyThumb(model.cover(dto.propertyId))
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            // The title comes from the first matching property, with "Struttura" when the property
            // is not in model.properties.
            Text(
                model.properties.firstOrNull { it.id == dto.propertyId }?.title ?: "Struttura",
                style = GestType.bodySemibold, color = c.ink, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                dto.assignee ?: "Da assegnare",
                style = GestType.caption, color = c.textSecondary,
            )
        }
        // Only this status area is clickable, not the whole card. Each tap hands the task to
        // model.cycle, which decides the next status.
        Row(
            Modifier.clickable { model.cycle(dto) }.testTag("today-clean-${dto.id}"),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(cleaningLabel(dto.status), style = GestType.caption, color = tint)
            // cleaningBusy holds a single task id, so at most one card shows the spinner, and it
            // replaces the status icon while the spinner is shown.
            if (model.cleaningBusy == dto.id) {
                CircularProgressIndicator(Modifier.size(16.dp), color = accent, strokeWidth = 2.dp)
            } else Icon(cleaningIcon(dto.status), null, Modifier.size(22.dp), tint)
        }
    }
}

/** Canali il cui calendario non si aggiorna, dal `today` del giorno. */
@Composable
private fun SyncErrorsSection(errors: List<SyncErrorDTO>) {
    // One tinted card per sync error, under a header in the cancelled colour that counts them.
    Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
        SectionHeader("Sincronizzazioni in errore", errors.size.toString(), GestColor.statusCancelled)
        errors.forEach { e ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(GestColor.statusCancelled.copy(alpha = 0.08f), RoundedCornerShape(GestRadius.lg))
                    .padding(GestSpacing.md)
                    .testTag("today-sync-error-${e.id}"),
            ) {
                // The first line joins the platform's display name and the property title with a
                // middle dot.
                Text("${platformDisplayName(e.platform)} · ${e.propertyTitle}", style = GestType.bodySemibold, color = GestTheme.colors.ink)
                // The reason line appears only when syncError is non-null, and its text is passed
                // through italianSyncError before display.
                e.syncError?.let { Text(italianSyncError(it), style = GestType.caption, color = GestColor.statusCancelled) }
            }
        }
    }
}
