/*
 * Builds the guest inbox screen from a view model's load state. The screen starts the model once
 * and draws a navy strip behind the status bar, then branches on the state. Loading,
 * no-organization, offline and error states each show the hero band above a status view, and their
 * retry or refresh callbacks call the model's load. The loaded state puts a lazy list inside
 * pull-to-refresh, and the list stacks the hero, an optional refresh-error callout, an optional
 * unlinked-channels strip, and then either the empty card or a header, one card per conversation
 * and a footer. The helper composables read only their parameters and the theme, and tapping a
 * card passes its item to the caller's onOpen.
 */
package it.selvitro.gest.ui.messages

import it.selvitro.gest.ui.components.GestLoadState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.outlined.SpeakerNotesOff
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.data.model.InboxItemDTO
import it.selvitro.gest.ui.components.GestFitText
import it.selvitro.gest.ui.components.GestKickerLabel
import it.selvitro.gest.ui.components.GestLoadingView
import it.selvitro.gest.ui.components.GestSectionHeader
import it.selvitro.gest.ui.components.GestStatusCallout
import it.selvitro.gest.ui.components.GestStatusView
import it.selvitro.gest.ui.components.relativeTimeLabel
import it.selvitro.gest.ui.shell.GestNoOrgStatusView
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestTone
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestDepth
import it.selvitro.gest.ui.theme.gestPressable

/**
 * The default model is fetched under the key "inbox" from a factory that builds it with
 * GestAppGraph.api. Every composition that uses the same ViewModelStoreOwner therefore shares one
 * instance, and it survives configuration changes. A caller or test can pass its own model to skip
 * the factory.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessagesScreen(
    onOpen: (InboxItemDTO) -> Unit,
    model: MessagesViewModel =
        viewModel(
            key = "inbox",
            factory =
                viewModelFactory {
                    // The initializer runs only when the store holds no model under that key yet;
                    // later calls return the existing instance and ignore the factory.
                    initializer { MessagesViewModel(GestAppGraph.api) }
                },
        ),
) {
    // Because the effect is keyed on Unit, start runs once each time the screen enters composition
    // and not on recomposition. It runs again only if the screen leaves composition and comes
    // back.
    LaunchedEffect(Unit) { model.start() }
    val colors = GestTheme.colors

    Column(
        modifier = Modifier.fillMaxSize().background(colors.background),
    ) {
        // This band sits above every state branch. Its height is the status-bar inset plus 44 dp,
        // so content below never slides under the system bar.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(GestColor.navyDepthStart)
                    .statusBarsPadding()
                    .height(44.dp),
        )
        // Binding the state to s gives the branches a single read of it and lets the NoOrg and
        // Error branches reach the message they carry.
        when (val s = model.state) {
            // Loading, Offline and Loaded are matched by equality as single objects, while NoOrg
            // and Error are matched with is because they hold data. Outside Loaded the hero sits
            // in the fixed column, not in a list, so it does not scroll.
            GestLoadState.Loading -> {
                Hero()
                GestLoadingView(message = "Caricamento…")
            }

            is GestLoadState.NoOrg -> {
                // The hero is repeated in each branch rather than placed once above the when,
                // because in the Loaded branch it has to live inside the scrolling list.
                Hero()
                // Both the refresh action and the organization-created callback point at
                // model::load. Logout goes straight to the app graph's auth and does not go
                // through the model.
                GestNoOrgStatusView(
                    message = s.message,
                    onRefresh = model::load,
                    onOrgCreated = model::load,
                    onLogout = { GestAppGraph.auth.logout() },
                )
            }

            // Offline shows fixed text, while Error below shows the message that came with the
            // state.
            GestLoadState.Offline -> {
                Hero()
                GestStatusView(
                    icon = Icons.Outlined.WifiOff,
                    title = "Nessuna connessione",
                    message =
                        "Non è stato possibile raggiungere il server. " +
                            "Controlla la connessione e riprova.",
                    actionTitle = "Riprova",
                    onAction = { model.load() },
                )
            }

            is GestLoadState.Error -> {
                // The error text comes from s.message, so whatever the model puts there reaches
                // the user unchanged.
                Hero()
                GestStatusView(
                    icon = Icons.Outlined.WarningAmber,
                    title = "Impossibile caricare i messaggi",
                    message = s.message,
                    actionTitle = "Riprova",
                    onAction = { model.load() },
                )
            }

            // Only this branch wraps content in PullToRefreshBox. The refresh indicator follows
            // model.isRefreshing, and the gesture calls model.refresh rather than load.
            GestLoadState.Loaded -> {
                // Pull-to-refresh over the loaded list.
                PullToRefreshBox(
                    isRefreshing = model.isRefreshing,
                    onRefresh = { model.refresh() },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // Item order is hero, refresh-error callout, unlinked-channels strip, then
                    // either the empty card or the header, the conversation cards and the footer.
                    // Each optional item is added only when its model value is non-null.
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Inside the list the hero scrolls away with the content, so the pull
                        // gesture begins from the top of the hero.
                        item { Hero() }
                        // A failed refresh keeps the list and shows an inline notice above it.
                        model.refreshErrorMessage?.let { refreshError ->
                            item {
                                // The padding has no bottom value, so the callout's gap comes from
                                // the top of the next item.
                                Column(
                                    modifier =
                                        Modifier.padding(
                                            start = GestSpacing.xl,
                                            top = GestSpacing.md,
                                            end = GestSpacing.xl,
                                        ),
                                ) {
                                    // The callout uses the Danger tone. The same message also
                                    // appears in the footer caption when the list is not empty and
                                    // no refresh is running.
                                    GestStatusCallout(
                                        title = "Impossibile aggiornare",
                                        message = refreshError,
                                        severity = GestTone.Danger,
                                    )
                                }
                            }
                        }
                        // OTA non collegabile: non è un errore, solo una striscia informativa
                        // sopra la lista.
                        model.otaReason?.let { reason ->
                            item {
                                // The strip is added only when otaReason is non-null, and the
                                // reason text is passed through as given.
                                OtaUnavailableStrip(reason)
                            }
                        }
                        // An empty list shows only the empty card. There is then no header and no
                        // footer, so during a refresh the only progress shown is the
                        // pull-to-refresh indicator.
                        if (model.items.isEmpty()) {
                            // The empty card's hint to pull down works because this branch is
                            // inside PullToRefreshBox.
                            item { EmptyCard() }
                        } else {
                            // The section header is its own list item, so it scrolls with the
                            // cards and gets its own insets.
                            item { GestSectionHeader(title = "Ospiti", modifier = Modifier.padding(start = GestSpacing.xl, top = GestSpacing.xl, end = GestSpacing.xl, bottom = GestSpacing.md)) }
                            // Stable `kind-id` key per conversation.
                            items(
                                model.items,
                                key = { conversation -> "${conversation.kind}-${conversation.id}" },
                            ) { conversation ->
                                Box(
                                    modifier =
                                        Modifier.padding(
                                            horizontal = GestSpacing.xl,
                                        ),
                                ) {
                                    // The key built from kind and id keeps items apart when two
                                    // kinds share an id: id 7 as two different kinds gives two
                                    // distinct keys. LazyColumn rejects duplicate keys, so a kind
                                    // and id pair must not repeat in model.items. The click lambda
                                    // captures its own conversation, so onOpen receives the tapped
                                    // item.
                                    ConversationCardRow(
                                        dto = conversation,
                                        onClick = { onOpen(conversation) },
                                    )
                                }
                            }

                            // Load-more affordance at the tail.
                            item {
                                // The footer row is always present when there are items. It can be
                                // empty when there is no refresh and no refresh error.
                                Row(
                                    modifier =
                                        Modifier
                                            .fillMaxWidth()
                                            .padding(
                                                horizontal = GestSpacing.xl,
                                                vertical = GestSpacing.md,
                                            ),
                                    horizontalArrangement = Arrangement.Center,
                                ) {
                                    // The refresh state wins over the error: a 24 dp spinner shows
                                    // while refreshing, otherwise the refresh error appears as a
                                    // centred warning caption, otherwise nothing.
                                    when {
                                        model.isRefreshing ->
                                            CircularProgressIndicator(
                                                modifier = Modifier.size(24.dp),
                                                strokeWidth = 2.dp,
                                            )
                                        else ->
                                            model.refreshErrorMessage?.let { message ->
                                                Text(
                                                    text = message,
                                                    color = colors.warning,
                                                    style = GestType.caption,
                                                    textAlign = TextAlign.Center,
                                                )
                                            }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Navy hero band: an "Ospiti" kicker, the "Messaggi" title and a chat badge beside it.
 */
@Composable
internal fun Hero() {
    // The hero is used both in the fixed column and as the first item of the lazy list, so it
    // takes no parameters and reads the colours from the theme.
    val colors = GestTheme.colors
    // gestDepth comes before clip, so whatever it draws is not cut by the clip. The clip rounds
    // only the bottom corners at 24 dp, the same radius passed to gestDepth. The background after
    // the clip fills only the rounded shape.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                // Depth in the signature variant; this hero carries no metric chip.
                .gestDepth(cornerRadius = 24.dp, elevated = true)
                .clip(RoundedCornerShape(bottomStart = 24.dp, bottomEnd = 24.dp))
                .background(GestColor.navyDepth)
                .padding(
                    start = GestSpacing.xl,
                    top = GestSpacing.sm,
                    end = GestSpacing.xl,
                    bottom = GestSpacing.xl,
                ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // With weight 1f the text column takes all the width the badge leaves, which keeps the 44
        // dp badge pinned to the right edge.
        Column(
            verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
            modifier = Modifier.weight(1f),
        ) {
            // onDark is set because the kicker sits on the navy band.
            GestKickerLabel(text = "Ospiti", onDark = true)
            // The title may shrink to half its size to fit the width, by the same scaling rule the
            // card applies to guest names.
            GestFitText(
                text = "Messaggi",
                style = GestType.pageTitle,
                color = Color.White,
                minScale = 0.5f,
            )
        }
        // Chat badge beside the title.
        Box(
            modifier =
                Modifier
                    .size(44.dp)
                    .background(Color.White.copy(alpha = 0.10f), CircleShape)
                    .border(GestBorder.hairline, Color.White.copy(alpha = 0.18f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has a null contentDescription, so accessibility services skip it as
            // decoration; the visible title names the screen.
            Icon(
                Icons.AutoMirrored.Filled.Chat,
                contentDescription = null,
                tint = colors.signature,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}

/**
 * Striscia informativa: i messaggi di Airbnb e Booking non sono collegati. Mostra il
 * motivo ricevuto, senza link.
 */
@Composable
internal fun OtaUnavailableStrip(reason: String) {
    // The strip reads only the theme and its reason argument.
    val colors = GestTheme.colors
    // The lg radius is shared by the background and the border, so both outline the same shape.
    val shape = RoundedCornerShape(GestRadius.lg)
    // The first padding acts as an outer margin, so background and border cover only the inset
    // area. The last padding insets the content inside the border, and the test tag covers the
    // whole row.
    Row(
        modifier =
            Modifier
                .padding(start = GestSpacing.xl, top = GestSpacing.lg, end = GestSpacing.xl)
                .fillMaxWidth()
                .background(colors.surfaceRaised, shape)
                .border(GestBorder.hairline, colors.border, shape)
                .padding(GestSpacing.lg)
                .testTag("inbox-ota-unavailable"),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
    ) {
        // Top alignment keeps the icon level with the first text line when the reason wraps over
        // several lines.
        Icon(
            imageVector = Icons.Outlined.SpeakerNotesOff,
            contentDescription = null,
            tint = colors.textSecondary,
            modifier = Modifier.size(20.dp),
        )
        // The two lines are spaced 2 dp apart, and the second one has no maxLines, so a long
        // reason wraps instead of truncating.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = "Messaggi di Airbnb e Booking non collegati",
                style = GestType.bodySemibold,
                color = colors.ink,
            )
            // The reason is appended after the fixed sentence with a single space and is shown as
            // received.
            Text(
                text =
                    "Arrivano qui col collegamento diretto di Airbnb e Booking.com. $reason",
                style = GestType.footnote,
                color = colors.textSecondary,
            )
        }
    }
}

/** Empty state shown when there are no conversations. */
@Composable
internal fun EmptyCard() {
    // The card uses the same margin, border and inner-padding pattern as the unlinked-channels
    // strip, with a larger radius and larger spacing.
    val colors = GestTheme.colors
    val shape = RoundedCornerShape(GestRadius.xl)
    // The xxl top margin separates the card from the hero above it, since there is no section
    // header in this case.
    Column(
        modifier =
            Modifier
                .padding(start = GestSpacing.xl, top = GestSpacing.xxl, end = GestSpacing.xl)
                .fillMaxWidth()
                .background(colors.surfaceRaised, shape)
                .border(GestBorder.hairline, colors.border, shape)
                .padding(horizontal = GestSpacing.xl, vertical = GestSpacing.xxxl),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This 64 dp disc repeats the avatar style: navy fill with a gold-edge ring. It holds a
        // chat icon instead of initials.
        Box(
            modifier =
                Modifier
                    .size(64.dp)
                    .background(GestColor.navyDepth, CircleShape)
                    .border(GestBorder.hairline, colors.goldEdge, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.Chat,
                contentDescription = null,
                tint = colors.signature,
                modifier = Modifier.size(24.dp),
            )
        }
        // The title uses textPrimary, while the hint below uses textSecondary and is centred under
        // it.
        Text(
            text = "Nessun messaggio",
            style = GestType.title3,
            color = colors.textPrimary,
        )
        Text(
            text =
                "Qui arriveranno le conversazioni con gli ospiti delle tue strutture. " +
                    "Tira verso il basso per aggiornare.",
            style = GestType.footnote,
            color = colors.textSecondary,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The navy circle with a gold-edge ring and the guest's initials in white — the
 * conversation's identity anchor. Small sizes use a smaller type style.
 */
@Composable
fun ConversationAvatar(
    name: String,
    size: Int = 44,
) {
    // size is a plain Int treated as dp, so callers pass 32 for a 32 dp disc.
    val colors = GestTheme.colors
    Box(
        modifier =
            Modifier
                .size(size.dp)
                .background(GestColor.navyDepth, CircleShape)
                .border(GestBorder.hairline, colors.goldEdge, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Sizes of 40 or more use the headline style and smaller sizes use the caption style. For
        // example, the default 44 gets headline and 32 gets captionSemibold. maxLines 1 keeps the
        // initials on a single line.
        Text(
            text = name.conversationInitials(),
            color = Color.White,
            style = if (size >= 40) GestType.headline else GestType.captionSemibold,
            maxLines = 1,
        )
    }
}

/**
 * One raised conversation card: the initials avatar, the guest name with a channel dot
 * and channel · property, the preview (second line), and the relative time with an
 * unread badge (right). Labels stay on one line. a11y: the whole card reads as one
 * sentence (guest, channel, property, preview, time, unread) and is tappable.
 */
@Composable
internal fun ConversationCardRow(
    dto: InboxItemDTO,
    onClick: () -> Unit,
) {
    // guestLabel is computed once and reused for the avatar, the title and the spoken description,
    // so all three always agree.
    val colors = GestTheme.colors
    val guestLabel = conversationGuestLabel(dto.guestName)
    val channel = inboxChannelLabel(dto.channel)
    // A null lastMessageAt becomes an empty string, so the time column and the description still
    // compose without a null check.
    val time = dto.lastMessageAt?.let { relativeTimeLabel(it) }.orEmpty()
    val shape = RoundedCornerShape(GestRadius.xl)
    // Raised card: depth, a tonal fill and a hairline ring, gold when there are unread messages.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .gestDepth(cornerRadius = GestRadius.xl)
                .clip(shape)
                .background(colors.surfaceRaised)
                .then(
                    if (dto.unread > 0)
                        Modifier.border(GestBorder.hairline, colors.goldEdge, shape)
                    else Modifier.border(GestBorder.hairline, colors.border, shape),
                ).gestPressable(onClick = onClick)
                .semantics(mergeDescendants = true) {
                    // The description joins the pieces in a fixed order. With guest G, channel C,
                    // property P, preview T, time X and 2 unread it reads "G, C, P. T, X, "
                    // followed by unreadCountLabel(2). With no property and 0 unread it is "G, C.
                    // T, X". The padding comes after the pressable and semantics modifiers, so the
                    // tap area and the merged node cover the full card, padding included.
                    contentDescription =
                        "$guestLabel, $channel" +
                        (dto.propertyTitle?.let { ", $it" }.orEmpty()) +
                        ". ${inboxPreviewText(dto.preview)}, $time" +
                        if (dto.unread > 0) ", ${unreadCountLabel(dto.unread)}" else ""
                }.testTag("inbox-row-${dto.id}")
                .padding(horizontal = GestSpacing.xl, vertical = GestSpacing.lg),
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Identity: the initials disc.
        ConversationAvatar(name = guestLabel)

        // With weight 1f the middle column takes the width between the avatar and the time column,
        // which is what lets the ellipsis on the lines below take effect.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // A long guest name scales down (to 85%) instead of truncating.
            GestFitText(
                text = guestLabel,
                style = GestType.headline,
                color = colors.ink,
                minScale = 0.85f,
            )
            // This row holds a 7 dp channel dot followed by the channel and property label.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A direct thread gets navy, and any other thread gets the colour
                // GestColor.accountingChannel picks for its channel.
                Box(
                    modifier =
                        Modifier
                            .size(7.dp)
                            // A direct thread takes the neutral navy mark instead of the
                            // channel colour.
                            .background(
                                if (dto.isDirect) colors.navy
                                else GestColor.accountingChannel(dto.channel),
                                CircleShape,
                            ),
                )
                // listOfNotNull drops a null property title, so only the channel shows and there
                // is no separator. Channel C with property "Casa Mare" becomes "C · CASA MARE".
                // Kotlin's uppercase uses an invariant locale, so the result does not depend on
                // the device language.
                Text(
                    text =
                        listOfNotNull(channel, dto.propertyTitle)
                            .joinToString(" · ")
                            .uppercase(),
                    style = GestType.micro.copy(letterSpacing = 1.2.sp),
                    color = colors.signature,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Unread threads show the preview in textPrimary instead of textSecondary. It is
            // limited to one line with an ellipsis.
            Text(
                text = inboxPreviewText(dto.preview),
                style = GestType.footnote,
                color = if (dto.unread > 0) colors.textPrimary else colors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // The right column aligns to the end, so the time and the badge share a right edge.
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The time uses maxLines 1 with no ellipsis; an empty time leaves a blank line.
            Text(text = time, style = GestType.caption, color = colors.textTertiary, maxLines = 1)
            // The badge appears only for a positive count. Zero, and any negative value, show
            // nothing.
            if (dto.unread > 0) {
                // The 22 dp minimum keeps a single digit in a circle. Horizontal padding widens
                // the box for larger counts, and CircleShape then draws a pill rather than an
                // oval.
                Box(
                    modifier =
                        Modifier
                            .sizeIn(minWidth = 22.dp, minHeight = 22.dp)
                            .background(colors.signature, CircleShape)
                            .padding(horizontal = 6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The count is printed as is, so 120 unread shows "120" and widens the pill.
                    Text(text = "${dto.unread}", color = Color.White, style = GestType.micro)
                }
            }
        }
    }
}
