/*
 * Shows the user's managed properties as a list of cards, choosing the layout from the view
 * model's load state: a status view under the header while loading or after a failure, and a
 * pull-to-refresh list once loaded. The view model is fetched or built once per key and started
 * when the screen enters composition. Two saveable flags open the create sheet (from the floating
 * button) and the import sheet (from the header pill). Both sheets hand a new listing's id to
 * onOpenListing. Hero and ListingCard are internal, and each list row is delegated to
 * ListingItemContent.
 */
package it.selvitro.gest.ui.listings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.data.model.PropertyDTO
import it.selvitro.gest.ui.components.GestAsyncPhoto
import it.selvitro.gest.ui.components.GestFitText
import it.selvitro.gest.ui.components.GestKickerLabel
import it.selvitro.gest.ui.components.GestLoadState
import it.selvitro.gest.ui.components.GestLoadingView
import it.selvitro.gest.ui.components.GestPlatformCircleDot
import it.selvitro.gest.ui.components.GestStatusView
import it.selvitro.gest.ui.components.channelCountLabel
import it.selvitro.gest.ui.components.listingStatusBadgeLabel
import it.selvitro.gest.ui.listings.importer.ListingImportSheet
import it.selvitro.gest.ui.shell.GestNoOrgStatusView
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestDepth
import it.selvitro.gest.ui.theme.gestPressable

/**
 * Lists the properties the user manages, with a "+" FAB that opens
 * [CreateListingSheet].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ListingsScreen(onBack: () -> Unit, onOpenListing: (String) -> Unit) {
    // The key "listings" makes viewModel return the existing instance stored under that key for
    // the current ViewModelStoreOwner. The factory lambda runs only when no instance is stored
    // yet, so GestAppGraph.api is read at first creation only.
    val vm: PropertiesViewModel = viewModel(
        key = "listings",
        factory = viewModelFactory { initializer { PropertiesViewModel(GestAppGraph.api) } },
    )
    // The Unit key runs start() when the screen enters composition, not on recompositions. Leaving
    // composition and coming back runs it again.
    LaunchedEffect(Unit) { vm.start() }
    val colors = GestTheme.colors
    // rememberSaveable keeps an open sheet open across configuration changes and saved-state
    // restoration, which plain remember would lose.
    var showCreate by rememberSaveable { mutableStateOf(false) }
    var showImport by rememberSaveable { mutableStateOf(false) }

    // The outer Box lets the floating button be layered over the column and aligned to its
    // bottom-end corner.
    Box(Modifier.fillMaxSize().background(colors.background)) {
        Column(Modifier.fillMaxSize()) {
            // Dark band with the back button.
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(GestColor.navyDepthStart)
                    .statusBarsPadding()
                    .height(44.dp),
            ) {
                // A 40dp circular tap target inside the 44dp band. clip comes before clickable so
                // the ripple is bounded by the circle.
                Box(
                    Modifier
                        .padding(start = GestSpacing.sm)
                        .size(40.dp)
                        .clip(CircleShape)
                        .clickable(onClick = onBack)
                        .semantics { contentDescription = "Indietro" }
                        .testTag("back")
                        .align(Alignment.CenterStart),
                    contentAlignment = Alignment.Center,
                ) {
                    // The description is null because the surrounding Box already carries
                    // "Indietro" in its semantics, so screen readers announce it once.
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(22.dp),
                    )
                }
            }

            // Every non-Loaded branch draws Hero() without onImport, so the import pill appears
            // only once data has loaded.
            when (val state = vm.state) {
                GestLoadState.Loading -> { Hero(); GestLoadingView(message = "Caricamento…") }
                is GestLoadState.NoOrg -> { Hero(); GestNoOrgStatusView(state.message, vm::load, vm::load, onLogout = { GestAppGraph.auth.logout() }) }
                // Offline and Error retry through vm.load, the same full load used by the no-org
                // view. The Loaded branch instead retries through vm.refresh, which keeps the list
                // visible.
                GestLoadState.Offline -> { Hero(); GestStatusView(Icons.Outlined.WifiOff, "Nessuna connessione", "Non è stato possibile raggiungere il server. Controlla la connessione e riprova.", actionTitle = "Riprova", onAction = vm::load) }
                is GestLoadState.Error -> { Hero(); GestStatusView(Icons.Outlined.WarningAmber, "Impossibile caricare gli annunci", state.message, actionTitle = "Riprova", onAction = vm::load) }
                GestLoadState.Loaded -> {
                    // Positional arguments are isRefreshing, onRefresh and modifier. The indicator
                    // follows vm.isRefreshing, so the view model must clear that flag when a
                    // refresh ends, including on failure.
                    PullToRefreshBox(vm.isRefreshing, vm::refresh, Modifier.fillMaxSize()) {
                        // The 120dp bottom padding lets the last card scroll clear of the 64dp
                        // floating button and its bottom margin.
                        LazyColumn(
                            Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(bottom = 120.dp),
                        ) {
                            // The header is the first lazy item, so it scrolls away with the list
                            // rather than staying pinned.
                            item { Hero(onImport = { showImport = true }) }
                            // This item exists only while refreshErrorMessage is non-null. The
                            // previously loaded cards stay below it, so a failed refresh does not
                            // blank the screen.
                            vm.refreshErrorMessage?.let { message ->
                                item {
                                    // Inline notice when a background refresh fails; tap to retry.
                                    Text(
                                        message,
                                        style = GestType.footnote,
                                        color = GestTheme.colors.textSecondary,
                                        modifier = Modifier
                                            .clickable { vm.refresh() }
                                            .padding(horizontal = GestSpacing.xl, vertical = GestSpacing.sm),
                                    )
                                }
                            }
                            // An empty managed list still shows the header and any refresh notice,
                            // followed by the empty card instead of rows.
                            if (vm.managed.isEmpty()) {
                                item { EmptyState() }
                            } else {
                                // Spacing before the list.
                                item { Spacer(Modifier.height(GestSpacing.lg)) }
                                // Capturing the list once means the key lambda and each row read
                                // the same list instance during this composition.
                                val managed = vm.managed
                                // Rows are addressed by index, and each row's key is its id. With
                                // three properties, indices 0..2 map to their three ids. Duplicate
                                // ids would make LazyColumn reject the keys, so ids must be unique
                                // in managed.
                                items(managed.size, key = { managed[it].id }) { index ->
                                    ListingItemContent(managed, vm, onOpenListing, index)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Floating create FAB — hidden while a blocking state (loading/error/empty-no-org)
        // owns the screen.
        if (vm.state is GestLoadState.Loaded) {
            // Modifier order matters here: depth is applied before clip, and the border is drawn
            // over the circular background. gestPressable only flips showCreate, and the sheet is
            // composed at the bottom of ListingsScreen.
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = GestSpacing.xl, bottom = GestSpacing.xxl)
                    .size(64.dp)
                    .gestDepth(32.dp, true)
                    .clip(CircleShape)
                    .background(colors.signature)
                    .border(1.dp, Color.White.copy(alpha = 0.30f), CircleShape)
                    .gestPressable { showCreate = true }
                    .semantics { contentDescription = "Crea un annuncio" }
                    .testTag("listings-create-fab"),
                contentAlignment = Alignment.Center,
            ) {
                // The description is null because the enclosing Box supplies "Crea un annuncio"
                // through its semantics.
                Icon(Icons.Outlined.Add, contentDescription = null, tint = Color.White, modifier = Modifier.size(28.dp))
            }
        }
    }

    // The sheet receives the same vm instance as the list. Its onCreated callback passes the new
    // listing's id straight to onOpenListing.
    if (showCreate) {
        CreateListingSheet(
            vm = vm,
            onDismiss = { showCreate = false },
            onCreated = onOpenListing,
        )
    }
    // The order inside onImported matters: the flag is cleared first so the sheet leaves
    // composition, refresh queues a reload so the new listing appears in the list, and then
    // navigation opens it by res.propertyId.
    if (showImport) {
        // Once the import lands on a listing, close the sheet, refresh so it
        // appears, and open it.
        ListingImportSheet(
            null,
            onDismiss = { showImport = false },
            onImported = { res ->
                showImport = false
                vm.refresh()
                onOpenListing(res.propertyId)
            },
        )
    }
}

/** Header — navy band with the kicker, the page title and an optional import action. */
@Composable
internal fun Hero(onImport: (() -> Unit)? = null) {
    // The clip rounds only the bottom corners, so the band continues flush from the square back
    // bar above it. The padding comes after background so it insets the content inside the navy
    // fill.
    Column(
        Modifier
            .fillMaxWidth()
            .gestDepth(24.dp, true)
            .clip(RoundedCornerShape(bottomStart = 24.dp, bottomEnd = 24.dp))
            .background(GestColor.navyDepth)
            .padding(
                start = GestSpacing.xl,
                end = GestSpacing.xl,
                top = GestSpacing.sm,
                bottom = GestSpacing.xxl,
            ),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
    ) {
        // onDark = true is passed because the label sits on the navy band.
        GestKickerLabel("Le tue strutture", onDark = true)
        GestFitText("Annunci", GestType.pageTitle, color = Color.White, minScale = 0.5f)
        // Import entry point, ghosted on the navy band.
        if (onImport != null) {
            // The pill is clipped and bordered as a circle shape. clickable comes before the inner
            // padding, so the padded area is part of the tap target.
            Row(
                Modifier
                    .padding(top = GestSpacing.sm)
                    .clip(CircleShape)
                    .border(1.dp, Color.White.copy(alpha = 0.35f), CircleShape)
                    .clickable(onClick = onImport)
                    .testTag("listings-import")
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The icon is decorative, and the Text beside it supplies the readable label.
                Icon(Icons.Outlined.Download, contentDescription = null, tint = Color.White, modifier = Modifier.size(16.dp))
                Text("Importa una casa", style = GestType.footnoteMedium, color = Color.White)
            }
        }
    }
}

/**
 * Shown only in the Loaded state when managed is empty. The outer padding sets the margin around
 * the card, and the inner padding spaces content inside its background and border.
 */
@Composable
private fun EmptyState() {
    val colors = GestTheme.colors
    val shape = RoundedCornerShape(GestRadius.xl)
    Column(
        Modifier
            .padding(start = GestSpacing.xl, top = GestSpacing.xxl, end = GestSpacing.xl)
            .fillMaxWidth()
            .background(colors.surfaceRaised, shape)
            .border(GestBorder.hairline, colors.border, shape)
            .padding(horizontal = GestSpacing.xl, vertical = GestSpacing.xxxl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(GestSpacing.lg),
    ) {
        // A 64dp navy disc holding the home icon, matching the size of the floating create button.
        Box(
            Modifier.size(64.dp).background(GestColor.navyDepth, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Outlined.Home, contentDescription = null, tint = colors.signature, modifier = Modifier.size(26.dp))
        }
        Text("Nessun annuncio", style = GestType.title3, color = colors.textPrimary)
        // The message points to the + button, which is visible here because this view renders only
        // in the Loaded state.
        Text(
            "Crea il tuo primo annuncio con il pulsante + qui sotto. Per collegare una struttura già esistente vai in Home → Organizzazione.",
            style = GestType.footnote,
            color = colors.textSecondary,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Renders one property card. platforms and dto.channelCount are separate inputs: one dot is drawn
 * per entry in platforms, while the text comes from channelCount, so the two are not reconciled
 * here.
 */
@Composable
internal fun ListingCard(dto: PropertyDTO, platforms: List<String>, onClick: () -> Unit) {
    val colors = GestTheme.colors
    val shape = RoundedCornerShape(GestRadius.xl)
    // Computed once and reused by both the accessibility description and the badge, so the two
    // always agree.
    val statusLabel = listingStatusBadgeLabel(dto.status)
    Column(
        Modifier
            .fillMaxWidth()
            .gestDepth(GestRadius.xl)
            .clip(shape)
            .background(colors.surfaceRaised)
            .border(GestBorder.hairline, colors.border, shape)
            .gestPressable(onClick = onClick)
            .semantics(mergeDescendants = true) {
                // mergeDescendants gives the card a single screen-reader node with this text. For
                // example, a title "Casa Mare" with a null city reads "Casa Mare, città non
                // indicata." followed by the status and channel labels.
                contentDescription = "${dto.title}, ${dto.city ?: "città non indicata"}. $statusLabel, ${channelCountLabel(dto.channelCount)}"
            }
            .testTag("listing-card-${dto.id}"),
    ) {
        // Cover photo with the status badge.
        Box(Modifier.fillMaxWidth().height(192.dp)) {
            // The photo fills the 192dp box. The badge is declared after it, so it draws on top at
            // the Box's default top-start corner.
            GestAsyncPhoto(dto.coverImageUrl, Modifier.fillMaxSize())
            // Status badge — live listings get a white pill; every other status a
            // signature-colored one with a faint border.
            val live = isLiveStatus(dto.status)
            // Live listings get white on navy. Every other status gets white on the signature
            // color plus a faint white border, added by the conditional then().
            val badgeBg = if (live) Color.White else colors.signature
            val badgeFg = if (live) colors.navy else Color.White
            // The first padding offsets the pill from the photo edge, and the second pads the text
            // inside the pill.
            Text(
                statusLabel.uppercase(),
                style = GestType.micro.copy(letterSpacing = 0.8.sp),
                color = badgeFg,
                modifier = Modifier
                    .padding(GestSpacing.lg)
                    .background(badgeBg, CircleShape)
                    .then(if (live) Modifier else Modifier.border(GestBorder.hairline, Color.White.copy(alpha = 0.25f), CircleShape))
                    .padding(horizontal = 10.dp, vertical = 5.dp),
            )
        }
        // Body
        Column(Modifier.padding(GestSpacing.xl), verticalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
            // minScale differs from the header's 0.5f, so card titles are allowed to shrink less.
            GestFitText(dto.title, GestType.title3, color = colors.ink, minScale = 0.85f)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) takes the leftover width and pushes the chevron to the end. The
                // visible fallback is capitalized, unlike the lowercase one in the description.
                Text(dto.city ?: "Città non indicata", style = GestType.footnote, color = colors.textSecondary, modifier = Modifier.weight(1f))
                // Chevron = open affordance (the card itself taps through).
                Box(
                    Modifier.size(28.dp).background(GestColor.navyDepth, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // Decorative only: the whole card is the click target, and the card's merged
                    // description covers its meaning.
                    Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null, tint = colors.signature, modifier = Modifier.size(16.dp))
                }
            }
            // Platform dots for the listing's channels, then the channel count.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Dots follow the order of platforms. An empty list draws no dots and leaves only
                // the count text.
                for (code in platforms) {
                    GestPlatformCircleDot(code)
                }
                // The start padding adds to the row's 4dp spacing, giving 8dp between the last dot
                // and the text.
                Text(
                    channelCountLabel(dto.channelCount),
                    style = GestType.footnote,
                    color = colors.textSecondary,
                    modifier = Modifier.padding(start = 4.dp),
                )
            }
        }
    }
}
