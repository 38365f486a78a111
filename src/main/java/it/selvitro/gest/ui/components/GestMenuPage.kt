/*
 * Lays out a Menu-tab page around its load state. A Box holds a Column, made of an optional header
 * row and a body chosen from the state, plus an optional floating button drawn last so it sits on
 * top. The caller owns the state, refreshing and retrying: the page routes onRefresh to
 * pull-to-refresh, onRetry to the failure button, and bottomPadding to the end of the list.
 * GestBackCircle is also used by GestNavyBackBar in the cards file.
 */
package it.selvitro.gest.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.PersonSearch
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

/**
 * Page of the Menu tab: an optional back/title bar, then per [state] the [skeleton] (or a
 * spinner), the failure with "Riprova" under the [errorMessage] title, or the pull-to-refresh
 * list of [content] led by the [hero]. The hero shows in every state; the
 * [floatingActionButton] floats over the bottom-end corner.
 */
@Composable
fun GestMenuPage(
    state: GestLoadState,
    errorMessage: String,
    onRetry: () -> Unit,
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    bottomPadding: Dp,
    onBack: (() -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    hero: (@Composable () -> Unit)? = null,
    skeleton: (@Composable () -> Unit)? = null,
    floatingActionButton: (@Composable () -> Unit)? = null,
    content: LazyListScope.() -> Unit,
) {
    val colors = GestTheme.colors
    Box(Modifier.fillMaxSize().background(colors.background)) {
        Column(Modifier.fillMaxSize()) {
            // The header row appears only when there is a back action or a title. Without it, the
            // body starts at the top and no status bar padding is added here.
            if (onBack != null || title != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(horizontal = GestSpacing.sm, vertical = GestSpacing.xs),
                    horizontalArrangement = Arrangement.spacedBy(GestSpacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (onBack != null) GestBackCircle(onBack, colors.ink)
                    if (title != null) {
                        // Providing the content color and the title2 style lets a plain material3
                        // Text passed as title pick both up without setting them itself.
                        CompositionLocalProvider(
                            LocalContentColor provides colors.textPrimary,
                            LocalTextStyle provides GestType.title2,
                        ) { title() }
                    }
                }
            }
            // The failure message: Offline has none of its own.
            val failure = when (state) {
                is GestLoadState.Error -> Icons.Outlined.WarningAmber to state.message
                is GestLoadState.NoOrg -> Icons.Outlined.PersonSearch to state.message
                // Offline gets a fixed message here because the state carries none.
                GestLoadState.Offline -> Icons.Outlined.WifiOff to "Nessuna connessione. Controlla la rete e riprova."
                // The when has no else branch, so a new GestLoadState must be added here before
                // the code compiles.
                GestLoadState.Loading, GestLoadState.Loaded -> null
            }
            when {
                // The cases are checked in order: Loaded shows the list, then any failure is
                // shown, and whatever is left is Loading. For Offline, for example, failure is the
                // WifiOff pair, so the status view shows errorMessage as its title and the fixed
                // offline text below it.
                state == GestLoadState.Loaded -> PullToRefreshBox(
                    isRefreshing = isRefreshing,
                    onRefresh = onRefresh,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = bottomPadding)) {
                        // The hero is the first lazy item, so in the loaded state it scrolls away
                        // with the list; in the other states it stays fixed above the body.
                        if (hero != null) item { hero() }
                        content()
                    }
                }
                failure != null -> Column(Modifier.fillMaxSize()) {
                    hero?.invoke()
                    // errorMessage becomes the title and the state's message becomes the body
                    // text, and weight(1f) fills the height under the hero. isRefreshing is passed
                    // on as refreshing, but only onRetry is handed over, not onRefresh.
                    GestStatusView(
                        icon = failure.first,
                        title = errorMessage,
                        message = failure.second,
                        modifier = Modifier.weight(1f),
                        actionTitle = "Riprova",
                        onAction = onRetry,
                        pullToRefresh = true,
                        refreshing = isRefreshing,
                    )
                }
                else -> Column(Modifier.fillMaxSize()) {
                    hero?.invoke()
                    // A skeleton, when given, gets no weight and sizes itself; without one,
                    // GestLoadingView fills the remaining height.
                    if (skeleton != null) skeleton() else GestLoadingView(Modifier.weight(1f))
                }
            }
        }
        // The button is drawn after the Column in the same Box, so it sits above the list at the
        // bottom-end corner, inset by the navigation bar and xl padding. The list's bottomPadding
        // adds space at its end, which can keep the last rows clear of it.
        if (floatingActionButton != null) {
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .navigationBarsPadding()
                    .padding(GestSpacing.xl),
            ) { floatingActionButton() }
        }
    }
}

/** Round back button, the same target as [GestBackBar]'s. */
@Composable
internal fun GestBackCircle(onBack: () -> Unit, tint: Color) {
    // The 40 dp target is clipped to a circle before clickable, so the touch ripple stays round.
    // The tag "back" is fixed, and the "Indietro" description gives screen readers a label.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .clickable(onClick = onBack)
            .testTag("back"),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Indietro",
            tint = tint,
            modifier = Modifier.size(22.dp),
        )
    }
}
