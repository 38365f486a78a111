package it.selvitro.gest.ui.bookings

import it.selvitro.gest.ui.components.GestLoadState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.data.model.BookingRowDTO
import it.selvitro.gest.ui.components.GestFitText
import it.selvitro.gest.ui.components.GestLoadingView
import it.selvitro.gest.ui.components.GestNavyBackBar
import it.selvitro.gest.ui.components.GestSoftStatusBadge
import it.selvitro.gest.ui.components.GestStatusView
import it.selvitro.gest.ui.components.bookingsWord
import it.selvitro.gest.ui.components.channelLabel
import it.selvitro.gest.ui.components.compactDateRangeLabel
import it.selvitro.gest.ui.components.formatPrice
import it.selvitro.gest.ui.components.guestLabel
import it.selvitro.gest.ui.components.nightsLabel
import it.selvitro.gest.ui.components.statusLabel
import it.selvitro.gest.ui.shell.GestNoOrgStatusView
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestDepth
import it.selvitro.gest.ui.theme.gestPressable
import java.util.Locale

/** Status filter chips: label to status code (`null` = all). */
private val statusChips =
    listOf(
        "Tutte" to null,
        "Confermate" to "confirmed",
        "In attesa" to "pending",
        "Annullate" to "cancelled",
    )

/**
 * Bookings screen. [preset] scopes the list to a consuntivo; [onBack] shows a back bar
 * instead of the plain status-bar spacer.
 */
@Composable
fun BookingsScreen(
    onOpenBooking: (String) -> Unit,
    preset: ConsuntivoPreset? = null,
    onBack: (() -> Unit)? = null,
) {
    // The key gives each preset its own ViewModel instance in the owner's store: with no preset
    // the key is "bookings-all", while presets with different hash codes get separate models, each
    // built by the factory with the shared API and that preset. Re-entering with a preset whose
    // hashCode matches an earlier one reuses that earlier model and its loaded rows.
    val model: BookingsViewModel = viewModel(
        key = "bookings-${preset?.hashCode() ?: "all"}",
        factory = viewModelFactory {
            initializer { BookingsViewModel(GestAppGraph.api, preset) }
        },
    )
    // Keyed on Unit, this runs when the screen first enters composition and again only if it
    // leaves and re-enters. Whether a repeated start() reloads anything depends on the model.
    LaunchedEffect(Unit) { model.start() }

    // Both sheet flags use rememberSaveable, so an open sheet stays open after a configuration
    // change.
    var showFilters by rememberSaveable { mutableStateOf(false) }
    var showCreate by rememberSaveable { mutableStateOf(false) }
    val gest = GestTheme.colors

    Column(modifier = Modifier.fillMaxSize().background(gest.background)) {
        // With a back callback the navy back bar is drawn. Otherwise a plain navy strip fills the
        // status-bar inset plus 44dp, so the hero below starts at the same height in both cases.
        if (onBack != null) {
            GestNavyBackBar(onBack)
        } else {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(gest.navy)
                    .statusBarsPadding()
                    .height(44.dp),
            )
        }

        // Only the Loaded branch puts the hero inside the scrolling list. Every other state draws
        // a fixed Hero above its status view, so the title stays visible while loading or failing.
        when (val state = model.state) {
            GestLoadState.Loading -> Column {
                // Falls back to "Prenotazioni" when there is no preset, the same title the list
                // uses in normal mode.
                Hero(title = preset?.title ?: "Prenotazioni")
                GestLoadingView(message = "Caricamento…")
            }
            is GestLoadState.NoOrg -> Column {
                Hero(title = preset?.title ?: "Prenotazioni")
                // Its message comes from the NoOrg state itself. Logout goes straight to the
                // app-wide auth object rather than through the model.
                GestNoOrgStatusView(
                    state.message,
                    model::load,
                    model::load,
                    onLogout = { GestAppGraph.auth.logout() },
                )
            }
            GestLoadState.Offline -> Column {
                Hero(title = preset?.title ?: "Prenotazioni")
                // A lost connection gets a fixed message; the retry button calls the same load as
                // the first attempt.
                GestStatusView(
                    icon = Icons.Outlined.WifiOff,
                    title = "Nessuna connessione",
                    message = "Non è stato possibile raggiungere il server. Controlla la connessione e riprova.",
                    actionTitle = "Riprova",
                    onAction = model::load,
                )
            }
            is GestLoadState.Error -> Column {
                Hero(title = preset?.title ?: "Prenotazioni")
                // Unlike Offline, the text shown here is the message carried by the Error state.
                GestStatusView(
                    icon = Icons.Outlined.WarningAmber,
                    title = "Impossibile caricare le prenotazioni",
                    message = state.message,
                    actionTitle = "Riprova",
                    onAction = model::load,
                )
            }
            // Pull-to-refresh exists only once data is loaded; its spinner follows
            // model.isRefreshing rather than local state.
            GestLoadState.Loaded -> {
                PullToRefreshBox(
                    isRefreshing = model.isRefreshing,
                    onRefresh = model::refresh,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // The list receives lambdas that only flip local flags, so opening a sheet
                    // never touches the model directly.
                    BookingsList(
                        model = model,
                        preset = preset,
                        onOpenBooking = onOpenBooking,
                        onFilters = { showFilters = true },
                        onCreate = { showCreate = true },
                    )
                }
            }
        }
    }

    // The sheets are composed after the Column, so they draw above it. Each one closes by
    // resetting its own flag in the dismiss lambda. The flags are not cleared when the load state
    // changes, so a sheet opened while Loaded stays open after a reload.
    if (showFilters) BookingsFilterSheet(model) { showFilters = false }
    if (showCreate) CreateBookingSheet(model) { showCreate = false }
}

@Composable
private fun BookingsList(
    model: BookingsViewModel,
    preset: ConsuntivoPreset?,
    onOpenBooking: (String) -> Unit,
    onFilters: () -> Unit,
    onCreate: () -> Unit,
) {
    // Recomputed on every recomposition from the model's rows and the preset; the footer compares
    // this count with the total.
    val visible = visibleRows(model.bookings, preset)
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // The item-building code is a plain function that takes the LazyListScope explicitly, so
        // it can be called with any LazyColumn's scope.
        bookingsListContent(preset, model, visible, onCreate, onFilters, onOpenBooking, this)
    }
}

/** The list's items, in order; [scope] is the LazyColumn's. */
internal fun bookingsListContent(
    preset: ConsuntivoPreset?,
    model: BookingsViewModel,
    visible: List<BookingRowDTO>,
    onCreate: () -> Unit,
    onFilters: () -> Unit,
    onOpenBooking: (String) -> Unit,
    scope: LazyListScope,
) {
    // Running inside with(scope) lets item and itemsIndexed resolve against the LazyColumn's
    // receiver even though this is not an extension function.
    with(scope) {
        // The hero is the first list item, so it scrolls away with the content. Preset mode shows
        // the revenue hero and has no create button.
        item {
            if (preset != null) {
                ConsuntivoHero(preset = preset)
            } else {
                Hero(title = "Prenotazioni") { CreateButton(onClick = onCreate) }
            }
        }
        // Status chips only exist in normal (non-preset) mode.
        if (preset == null) {
            item {
                StatusChips(model = model, onFilters = onFilters)
            }
        }
        // A failed refresh does not replace the loaded list. Its message appears as a centred
        // caption, and tapping it calls refresh again.
        model.refreshErrorMessage?.let { message ->
            item {
                Text(
                    text = message,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = GestSpacing.xl)
                        .gestPressable(onClick = model::refresh),
                    color = GestTheme.colors.textSecondary,
                    style = GestType.caption,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // An empty result shows one card whose wording depends on the mode. In this branch neither
        // the load-more trigger nor the footer is added.
        if (visible.isEmpty()) {
            item {
                EmptyCard(
                    message = if (preset != null) {
                        "Nessuna prenotazione nel periodo selezionato."
                    } else {
                        "Nessuna prenotazione corrisponde ai filtri."
                    },
                    modifier = Modifier.padding(GestSpacing.xl),
                )
            }
        } else {
            // Preset mode has no chip row between the hero and the first card, so this spacer
            // provides the gap.
            if (preset != null) {
                item {
                    Spacer(modifier = Modifier.height(GestSpacing.md))
                }
            }
            // Rows are keyed by booking id, which keeps each row's composition tied to its booking
            // when pages are appended. LazyColumn rejects duplicate keys, so two visible rows must
            // never share an id.
            itemsIndexed(visible, key = { _, row -> row.id }) { i, row ->
                BookingCardRow(
                    dto = row,
                    modifier = Modifier.padding(horizontal = GestSpacing.xl, vertical = GestSpacing.xs),
                    onClick = { onOpenBooking(row.id) },
                )
                // Each row, once composed, asks for the next page when it is near the end.
                LaunchedEffect(row.id, block = LoadMoreEffect(model, row, i))
            }
            // This trigger exists only in preset mode. Its LaunchedEffect(Unit) fires when the
            // item is composed, meaning scrolled into view. While a page is loading the item is
            // dropped. If hasMore is still true afterwards it is added back, so a visible end of
            // the list fetches page after page until hasMore turns false.
            if (preset != null && model.hasMore && !model.isLoadingMore) {
                // Reaching the end of the list loads the next page.
                item { LaunchedEffect(Unit) { model.loadNextPage() } }
            }
            // In preset mode the total is the preset's booking count, e.g. 120 against 40 rows
            // shown so far. Otherwise it is the number of rows loaded in the model, and the shown
            // count can be lower once visibleRows has filtered some out.
            item {
                Footer(
                    model = model,
                    shown = visible.size,
                    total = preset?.bookings ?: model.bookings.size,
                )
            }
        }
    }
}

@Composable
internal fun Hero(
    title: String,
    content: @Composable () -> Unit = {},
) {
    val gest = GestTheme.colors
    // The backdrop is the solid navyDepth colour with a navy-to-transparent gradient over its top
    // 60 pixels, clipped to rounded bottom corners only, so it joins the navy strip above it
    // without a seam.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .gestDepth(24.dp, elevated = true)
            .clip(RoundedCornerShape(bottomStart = 24.dp, bottomEnd = 24.dp))
            .background(GestColor.navyDepth)
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(gest.navy, Color.Transparent),
                    startY = 0f,
                    endY = 60f,
                ),
            )
            .padding(start = GestSpacing.xl, top = GestSpacing.sm, end = GestSpacing.xl, bottom = GestSpacing.xxl)
            .semantics { contentDescription = title },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.lg),
    ) {
        // Weight 1f gives the title all the width the trailing content leaves free. GestFitText
        // may shrink the title to half its size before it runs out of room.
        GestFitText(
            text = title,
            style = GestType.pageTitle,
            color = Color.White,
            modifier = Modifier.weight(1f),
            minScale = 0.5f,
        )
        // A trailing slot, empty by default; the normal list puts the create button here.
        content()
    }
}

@Composable
internal fun CreateButton(onClick: () -> Unit) {
    val gest = GestTheme.colors
    // The spoken label and test tag sit on the circle itself, and the icon has a null description,
    // so screen readers announce the button once.
    Box(
        modifier = Modifier
            .size(40.dp)
            .gestDepth(20.dp)
            .clip(CircleShape)
            .background(gest.signature)
            .border(GestBorder.hairline, Color.White.copy(alpha = 0.18f), CircleShape)
            .gestPressable(onClick = onClick)
            .semantics { contentDescription = "Nuova prenotazione" }
            .testTag("bookings-create-button"),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Outlined.Add,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = Color.White,
        )
    }
}

/**
 * The consuntivo preset hero: kicker (title · year), big total revenue, glass stat pills.
 */
@Composable
internal fun ConsuntivoHero(preset: ConsuntivoPreset) {
    val gest = GestTheme.colors
    // Uses the same navy backdrop, rounded bottom and padding as Hero, so switching between modes
    // keeps the hero's shape the same.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .gestDepth(24.dp, elevated = true)
            .clip(RoundedCornerShape(bottomStart = 24.dp, bottomEnd = 24.dp))
            .background(GestColor.navyDepth)
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(gest.navy, Color.Transparent),
                    startY = 0f,
                    endY = 60f,
                ),
            )
            .padding(start = GestSpacing.xl, top = GestSpacing.sm, end = GestSpacing.xl, bottom = GestSpacing.xxl),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.lg),
    ) {
        // Kotlin's uppercase() with no argument is locale-invariant, so the kicker reads the same
        // in any device language.
        GestFitText(
            text = "${preset.title} · ${preset.year}".uppercase(),
            style = GestType.kicker.copy(letterSpacing = 1.6.sp),
            color = gest.signature,
            minScale = 0.7f,
        )
        // The hero figure is the preset's total run through formatPrice. It may shrink to 40% of
        // its size so large amounts stay on one line.
        GestFitText(
            text = formatPrice(preset.total),
            style = GestType.heroText,
            color = Color.White,
            minScale = 0.4f,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(GestSpacing.md), verticalAlignment = Alignment.Top) {
            // The counts come from the preset, not from the loaded rows, so they stay fixed while
            // further pages load. bookingsWord chooses the label to match the count.
            GlassStat(value = "${preset.bookings}", label = bookingsWord(preset.bookings))
            GlassStat(value = "${preset.nights}", label = "notti vendute")
        }
    }
}

@Composable
private fun GlassStat(value: String, label: String) {
    // Bottom alignment lines up the bottoms of the large value and the smaller label, so the two
    // read as one phrase.
    Row(
        modifier = Modifier
            .background(Color.White.copy(alpha = 0.09f), CircleShape)
            .border(GestBorder.hairline, Color.White.copy(alpha = 0.18f), CircleShape)
            .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.sm),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.xs),
    ) {
        Text(text = value, color = Color.White, style = GestType.headerStatValue, maxLines = 1)
        Text(text = label, color = GestColor.textOnNavyMuted, style = GestType.footnote, maxLines = 1)
    }
}

@Composable
internal fun StatusChips(model: BookingsViewModel, onFilters: () -> Unit) {
    // The scroll is applied before the padding, so the padding scrolls with the chips and the
    // first chip starts inset from the screen edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(GestSpacing.xl)
            .testTag("bookings-filter-row"),
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        // A chip is selected when its code equals the current status filter, so "Tutte" (code
        // null) is selected when no status is set. Tapping a chip changes only the status and
        // keeps every other filter.
        statusChips.forEach { (label, status) ->
            val selected = model.filters.status == status
            FilterPill(
                label = label,
                selected = selected,
                tag = "bookings-chip-${status ?: "all"}",
                onClick = { model.applyFilters(model.filters.copy(status = status)) },
            )
        }
        // The last pill opens the filter sheet instead of changing filters. It is highlighted
        // whenever any non-status filter is set, and its title comes from filtersPillTitle with
        // that count.
        val extras = model.filters.extraCount
        FilterPill(
            label = filtersPillTitle(extras),
            selected = extras > 0,
            tag = "bookings-filters-button",
            onClick = onFilters,
        )
    }
}

@Composable
private fun FilterPill(
    label: String,
    selected: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    val gest = GestTheme.colors
    // Selected pills animate up to 104% size, and back down when deselected.
    val scale by animateFloatAsState(
        targetValue = if (selected) 1.04f else 1f,
        label = "pill",
    )
    // The scale is applied first, so the shadow, clip and border all grow with the pill. A
    // selected pill gets an elevated shadow, the signature fill and a transparent border.
    Box(
        modifier = Modifier
            .scale(scale)
            .gestDepth(50.dp, elevated = selected)
            .clip(CircleShape)
            .background(if (selected) gest.signature else gest.surfaceRaised)
            .border(
                GestBorder.hairline,
                if (selected) Color.Transparent else gest.border,
                CircleShape,
            )
            .gestPressable(onClick = onClick)
            .testTag(tag)
            .padding(horizontal = GestSpacing.xl, vertical = GestSpacing.md),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = label,
            color = if (selected) gest.textOnSignature else gest.ink,
            style = GestType.bookingFilterChip,
            maxLines = 1,
        )
    }
}

// ── Booking row ────────────────────────────────────────────────────────────────────────────────

@Composable
private fun BookingCardRow(
    dto: BookingRowDTO,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val gest = GestTheme.colors
    // The channel colour is computed once per row and drives both the avatar gradient and the
    // channel pill.
    val chColor = GestColor.channel(dto.channel)
    val guestLabel = guestLabel(dto)
    // The date range label is reused by the visible meta pill and by the spoken description.
    val datesLabel = compactDateRangeLabel(dto.dateStart, dto.dateEnd)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .gestDepth(GestRadius.xl)
            .clip(RoundedCornerShape(GestRadius.xl))
            .background(gest.surfaceRaised)
            .border(GestBorder.hairline, gest.border, RoundedCornerShape(GestRadius.xl))
            .gestPressable(onClick = onClick)
            .semantics(mergeDescendants = true) {
                // mergeDescendants folds the card's texts into one node that reads this sentence.
                // When priceTotal is null the amount part says "importo non disponibile" instead
                // of calling rowAmount. The visible amount, however, always goes through rowAmount
                // with the nullable value.
                contentDescription =
                    "${channelLabel(dto.channel)}. $guestLabel, ${dto.propertyTitle}. " +
                        "$datesLabel, ${nightsLabel(dto.nights)}, " +
                        "${dto.priceTotal?.let { rowAmount(it) } ?: "importo non disponibile"}, ${statusLabel(dto.status)}"
            }
            .testTag("booking-row-${dto.id}")
            .padding(GestSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.lg),
    ) {
        // Top line: avatar on the left, name and property in a column that takes the free width,
        // amount and status badge aligned to the right.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GestSpacing.lg)) {
            Avatar(name = guestLabel, color = chColor)
            // Weight 1f lets long guest or property names shrink inside this column instead of
            // pushing the amount off the card.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(GestSpacing.xxs)) {
                GestFitText(
                    text = guestLabel,
                    style = GestType.bookingRowName,
                    color = gest.ink,
                    minScale = 0.75f,
                )
                GestFitText(
                    text = dto.propertyTitle,
                    style = GestType.footnote,
                    color = gest.textSecondary,
                    minScale = 0.85f,
                )
            }
            // The amount is kept to one line, and the status badge sits under it.
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(GestSpacing.xs)) {
                Text(
                    text = rowAmount(dto.priceTotal),
                    color = gest.ink,
                    style = GestType.bookingRowAmount,
                    maxLines = 1,
                )
                GestSoftStatusBadge(status = dto.status)
            }
        }
        // Second line: a date-and-nights pill, the channel pill, then a chevron.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
        ) {
            // Weight 1f makes the date pill take almost all spare width, which pushes the channel
            // pill and chevron to the right edge.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .background(gest.background, CircleShape)
                    .border(GestBorder.hairline, gest.border, CircleShape)
                    .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.xs),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(GestSpacing.xs),
            ) {
                Icon(
                    imageVector = Icons.Outlined.CalendarToday,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = gest.textTertiary,
                )
                // Joins the compact range and nightsLabel with a middle dot; the text may shrink
                // to 70% before it is clipped.
                GestFitText(
                    text = "$datesLabel · ${nightsLabel(dto.nights)}",
                    style = GestType.bookingRowMeta,
                    color = gest.textSecondary,
                    minScale = 0.7f,
                )
            }
            // Channel pill.
            Text(
                text = channelLabel(dto.channel).uppercase(Locale.ROOT),
                modifier = Modifier
                    .background(chColor.copy(alpha = 0.12f), CircleShape)
                    .padding(horizontal = GestSpacing.md, vertical = GestSpacing.xs),
                color = chColor,
                style = GestType.micro.copy(letterSpacing = 0.6.sp),
                maxLines = 1,
            )
            // This box shares the spare width with the date pill in a 0.01 to 1 ratio, so it gets
            // only a sliver of it.
            Box(modifier = Modifier.weight(0.01f))
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = gest.textTertiary,
            )
        }
    }
}

@Composable
private fun Avatar(name: String, color: Color) {
    // The avatar gradient runs from the channel colour at 80% alpha to the full colour, so every
    // guest's avatar is tinted by booking channel.
    Box(
        modifier = Modifier
            .size(44.dp)
            .gestDepth(22.dp)
            .clip(CircleShape)
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(color.copy(alpha = 0.8f), color),
                ),
            )
            .border(GestBorder.hairline, Color.White.copy(alpha = 0.35f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The initials come from avatarInitials applied to the same label shown as the guest name.
        Text(
            text = avatarInitials(name),
            color = Color.White,
            style = GestType.captionSemibold.copy(letterSpacing = 0.4.sp),
            maxLines = 1,
        )
    }
}

@Composable
internal fun EmptyCard(message: String, modifier: Modifier) {
    val gest = GestTheme.colors
    // The background is drawn with a shape rather than a clip, so the rounded corners only affect
    // the fill and border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .gestDepth(GestRadius.xl)
            .background(gest.surfaceRaised, RoundedCornerShape(GestRadius.xl))
            .border(GestBorder.hairline, gest.border, RoundedCornerShape(GestRadius.xl))
            .padding(horizontal = GestSpacing.xl, vertical = GestSpacing.xxxl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(GestSpacing.lg),
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .gestDepth(28.dp)
                .clip(CircleShape)
                .background(GestColor.navyDepth),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Outlined.Inbox,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = gest.signature,
            )
        }
        // The heading is fixed; only the line below changes, through the message parameter.
        Text(
            text = "Nessuna prenotazione",
            color = gest.textPrimary,
            style = GestType.title3,
            maxLines = 1,
        )
        Text(
            text = message,
            color = gest.textSecondary,
            style = GestType.footnote,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
internal fun Footer(model: BookingsViewModel, shown: Int, total: Int) {
    val gest = GestTheme.colors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = GestSpacing.xl),
        contentAlignment = Alignment.Center,
    ) {
        // Priority order: while a page loads the spinner shows, else a page error with retry, else
        // the count pill. An error left over from an earlier failure is hidden while a new load
        // runs.
        when {
            model.isLoadingMore -> CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = gest.ink,
                strokeWidth = 2.dp,
            )
            // Only the load-more error replaces the count. A refresh error is shown near the top
            // of the list instead.
            model.loadMoreErrorMessage != null -> Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
            ) {
                Text(
                    text = model.loadMoreErrorMessage!!,
                    color = gest.textSecondary,
                    style = GestType.caption,
                    textAlign = TextAlign.Center,
                )
                // Retry calls loadNextPage directly, the same call the automatic triggers make.
                Text(
                    text = "Riprova",
                    color = gest.ink,
                    style = GestType.bodySemibold,
                    modifier = Modifier.gestPressable(onClick = model::loadNextPage),
                )
            }
            else -> Text(
                text = footerText(shown, total),
                modifier = Modifier
                    .background(gest.surfaceRaised, CircleShape)
                    .border(GestBorder.hairline, gest.border, CircleShape)
                    .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.sm)
                    .testTag("bookings-footer"),
                color = gest.textSecondary,
                style = GestType.caption,
                maxLines = 1,
            )
        }
    }
}
