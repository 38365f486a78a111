/*
 * Shared Compose building blocks for the app's screens: buttons, status badges, pills, dots,
 * headers, a card modifier, an image loader, empty, loading and error views, and two layout
 * helpers. Colours are mostly read from GestTheme.colors during composition, and a few fixed tints
 * come from GestColor. Every clickable element here passes indication = null, so there is no
 * ripple. The buttons that show press feedback get a remembered interaction source and its pressed
 * flag from pressState, then hand that source to clickable. GestStatusView builds one content
 * block and wraps it in one of three containers. GestFitText recomposes at a smaller font size
 * until its text fits.
 */
package it.selvitro.gest.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import it.selvitro.gest.data.model.ChannelKey
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestCardShadow
import it.selvitro.gest.ui.theme.gestFabShadow

/**
 * Navy button that fills the width, with a 44dp minimum height and a RowScope slot centred in both
 * axes. Its fill drops to 78% alpha while pressed. enabled only reaches clickable, so a disabled
 * button looks the same unless the caller adds something like gestEnabledAlpha.
 */
@Composable
fun GestPrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // The source must be the one passed to clickable below, otherwise pressed never turns true and
    // the alpha never changes.
    val (source, pressed) = pressState()
    val colors = GestTheme.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 44.dp)
            .background(colors.navy.copy(alpha = if (pressed) 0.78f else 1f), RoundedCornerShape(GestRadius.md))
            .clickable(interactionSource = source, indication = null, enabled = enabled, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * Label for the navy fill of GestPrimaryButton: fixed GestColor.textOnNavy text in bodySemibold.
 */
@Composable
fun GestPrimaryButtonLabel(text: String) =
    Text(text = text, color = GestColor.textOnNavy, style = GestType.bodySemibold)

/** Outlined button; [fillWidth] stretches it to the full available width. */
@Composable
fun GestSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    fillWidth: Boolean = false,
) {
    // While pressed, the transparent fill is replaced by the theme border colour, which gives
    // feedback without a ripple.
    val (source, pressed) = pressState()
    val colors = GestTheme.colors
    val shape = RoundedCornerShape(GestRadius.md)
    // Background, border and clickable come before padding, so the fill, outline and tap area all
    // include the lg horizontal inset around the text.
    Box(
        modifier = modifier
            .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
            .defaultMinSize(minHeight = 44.dp)
            .background(if (pressed) colors.border else Color.Transparent, shape)
            .border(GestBorder.hairline, colors.borderStrong, shape)
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .padding(horizontal = GestSpacing.lg),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = colors.ink, style = GestType.bodySemibold)
    }
}

/** Full-width call-to-action button in the signature color. */
@Composable
fun GestSignatureButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The signature fill drops to 82% alpha while pressed; the xl corner radius and 52dp minimum
    // height set it apart from GestPrimaryButton.
    val (source, pressed) = pressState()
    val colors = GestTheme.colors
    Box(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 52.dp)
            .background(colors.signature.copy(alpha = if (pressed) 0.82f else 1f), RoundedCornerShape(GestRadius.xl))
            .clickable(interactionSource = source, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = Color.White, style = GestType.headline)
    }
}

/**
 * Circular 64dp action button with a white plus icon. The shadow is given 32dp, which is half the
 * size. There is no pressState here, so nothing changes visually on press. Inside the semantics
 * block the bare name contentDescription resolves to the String parameter, so also hands that
 * string to this.contentDescription, the semantics property. The icon's null description keeps
 * screen readers from announcing it a second time.
 */
@Composable
fun GestFab(
    onClick: () -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
) {
    val colors = GestTheme.colors
    val source = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .size(64.dp)
            .gestFabShadow(32.dp)
            .background(colors.signature, CircleShape)
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .semantics { contentDescription.also { this.contentDescription = it } },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Filled.Add,
            contentDescription = null,
            tint = Color.White,
            modifier = Modifier.size(30.dp),
        )
    }
}

@Composable
fun StatusBadge(status: String, modifier: Modifier = Modifier) {
    // The tint colours the text at full strength, the border at 45% alpha, and the fill at 28% in
    // dark theme or 13% in light theme, so the fill stays visible on dark surfaces.
    val tint = GestColor.status(status)
    val shape = RoundedCornerShape(GestRadius.sm)
    // Shows statusLabel(status) uppercased on one line. No overflow mode is set, so a long label
    // is clipped rather than ellipsized.
    Text(
        text = statusLabel(status).uppercase(),
        modifier = modifier
            .background(
                tint.copy(alpha = if (GestTheme.colors.isDark) 0.28f else 0.13f),
                shape,
            )
            .border(GestBorder.hairline, tint.copy(alpha = 0.45f), shape)
            .padding(horizontal = GestSpacing.sm, vertical = GestSpacing.xxs),
        color = tint,
        style = GestType.micro.copy(letterSpacing = 0.2.sp),
        maxLines = 1,
    )
}

/** Soft filled status pill. */
@Composable
fun GestSoftStatusBadge(status: String, modifier: Modifier = Modifier) {
    // Unlike StatusBadge, this badge has no border, uses the badge radius and wider padding, fills
    // at 26% or 12% alpha, and ellipsizes long labels.
    val tint = GestColor.status(status)
    Text(
        text = statusLabel(status).uppercase(),
        modifier = modifier
            .background(
                tint.copy(alpha = if (GestTheme.colors.isDark) 0.26f else 0.12f),
                RoundedCornerShape(GestRadius.badge),
            )
            .padding(horizontal = GestSpacing.md, vertical = GestSpacing.xs),
        color = tint,
        style = GestType.micro.copy(letterSpacing = 0.6.sp),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * RoundedCornerShape(50) means 50 percent corners, which gives full pill ends at any height.
 */
@Composable
fun GestFilterPill(title: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = GestTheme.colors
    val shape = RoundedCornerShape(50)
    // Selected: signature fill and textOnSignature text, with no border. Unselected: transparent
    // fill, ink text and a navy emphasis border.
    val surface = if (selected) colors.signature else Color.Transparent
    val textColor = if (selected) colors.textOnSignature else colors.ink
    Text(
        text = title,
        modifier = modifier
            .clip(shape)
            .background(surface, shape)
            .then(
                if (selected) Modifier else Modifier.border(GestBorder.emphasis, colors.navy, shape),
            )
            .run {
                // This remember runs during composition because the modifier chain is built in the
                // composable body. It is positional, so it must stay unconditional to keep the
                // same source across recompositions.
                val source = remember { MutableInteractionSource() }
                clickable(interactionSource = source, indication = null, onClick = onClick)
            }
            .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.md),
        color = textColor,
        style = GestType.bookingFilterChip,
        maxLines = 1,
    )
}

@Composable
fun ChannelDot(channel: ChannelKey, modifier: Modifier = Modifier) {
    // A 7dp square with 1.5dp rounded corners, coloured by GestColor.channel for the given
    // channel.
    Box(
        modifier = modifier
            .size(7.dp)
            .background(GestColor.channel(channel), RoundedCornerShape(1.5.dp)),
    )
}

/** Small circular platform dot for a string platform id. */
@Composable
fun GestPlatformCircleDot(platform: String, modifier: Modifier = Modifier, size: Dp = 13.dp) {
    // Circle of the given size (13dp by default), filled with GestColor.platform(platform).
    Box(modifier = modifier.size(size).background(GestColor.platform(platform), CircleShape))
}

@Composable
fun GestDivider(modifier: Modifier = Modifier) {
    // Hairline divider in the theme border colour at 75% alpha, so it reads lighter than card
    // borders.
    HorizontalDivider(
        modifier = modifier,
        thickness = GestBorder.hairline,
        color = GestTheme.colors.border.copy(alpha = 0.75f),
    )
}

@Composable
fun GestSectionHeader(title: String, modifier: Modifier = Modifier) {
    // Uppercases the title and adds 0.4sp letter spacing in secondary text colour. No maxLines is
    // set, so long titles wrap.
    Text(
        text = title.uppercase(),
        modifier = modifier,
        color = GestTheme.colors.textSecondary,
        style = GestType.captionSemibold.copy(letterSpacing = 0.4.sp),
    )
}

/** Uppercase kicker label tinted with the signature color. */
@Composable
fun GestKickerLabel(
    text: String,
    modifier: Modifier = Modifier,
    onDark: Boolean = false,
    color: Color = if (onDark) GestTheme.colors.signature else GestTheme.colors.signatureText,
) {
    // The default colour is computed per call from the earlier onDark parameter: signature on dark
    // backgrounds, signatureText otherwise. Passing color overrides both.
    Text(
        text = text.uppercase(),
        modifier = modifier,
        color = color,
        style = GestType.kicker.copy(letterSpacing = 1.6.sp),
        maxLines = 1,
    )
}

/** White page title on the navy header band. */
@Composable
fun GestPageTitleHeader(
    title: String,
    modifier: Modifier = Modifier,
    kickerText: String? = null,
    trailing: @Composable () -> Unit = {},
) {
    val colors = GestTheme.colors
    // statusBarsPadding comes after background, so the navy fill extends behind the status bar
    // while the content is pushed below it. The heading semantics mark the whole row.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.navy)
            .statusBarsPadding()
            .padding(start = GestSpacing.xl, end = GestSpacing.xl, top = GestSpacing.sm, bottom = GestSpacing.xl)
            .semantics { heading() },
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title column all leftover width, so trailing keeps its natural size
        // and a long title ellipsizes instead of pushing trailing off screen.
        Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.sm), modifier = Modifier.weight(1f)) {
            // onDark = true picks the signature colour for the kicker on the navy band.
            if (kickerText != null) GestKickerLabel(text = kickerText, onDark = true)
            Text(
                text = title,
                color = Color.White,
                style = GestType.pageTitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        trailing()
    }
}

/** Slim header band on the navy field hosting the [kicker] content. */
@Composable
fun GestCompactHeader(
    modifier: Modifier = Modifier,
    kicker: @Composable () -> Unit,
) {
    val colors = GestTheme.colors
    // Uses the same background-then-statusBarsPadding order as GestPageTitleHeader, but with a
    // larger top inset and a free-form kicker slot instead of a title.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.navy)
            .statusBarsPadding()
            .padding(start = GestSpacing.xl, top = GestSpacing.lg, end = GestSpacing.xl, bottom = GestSpacing.xl),
        contentAlignment = Alignment.TopStart,
    ) {
        kicker()
    }
}

/** Card surface: raised fill, hairline border and card shadow. */
fun Modifier.gestCardShell(radius: Dp = GestRadius.lg, surface: Color? = null) = composed {
    // composed lets this plain Modifier factory read GestTheme.colors, which is composition state.
    // The shadow is applied before clip so it is not cut off by the shape. A null surface falls
    // back to surfaceRaised.
    val colors = GestTheme.colors
    val shape = RoundedCornerShape(radius)
    this
        .gestCardShadow(radius)
        .clip(shape)
        .background(surface ?: colors.surfaceRaised, shape)
        .border(GestBorder.hairline, colors.border, shape)
}

@Composable
fun GestAsyncPhoto(url: String?, modifier: Modifier = Modifier) {
    // A null url shows the idle placeholder without starting a load. The loading and error slots
    // reuse the same placeholder, and loading draws a 16dp icon instead of 18dp.
    Box(modifier = modifier.clip(RoundedCornerShape(GestRadius.none)), contentAlignment = Alignment.TopStart) {
        if (url == null) {
            gestAsyncPlaceholder(loading = false)
        } else {
            SubcomposeAsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                loading = { gestAsyncPlaceholder(loading = true) },
                error = { gestAsyncPlaceholder(loading = false) },
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GestStatusView(
    icon: ImageVector,
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    actionTitle: String? = null,
    onAction: (() -> Unit)? = null,
    pullToRefresh: Boolean = false,
    refreshing: Boolean = false,
    scrollable: Boolean = true,
    secondaryTitle: String? = null,
    onSecondary: (() -> Unit)? = null,
) {
    val colors = GestTheme.colors
    // Local composable used by all three containers in the when below, so the layout is identical
    // whichever wrapper is chosen.
    @Composable
    fun Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = GestSpacing.xl, end = GestSpacing.xl, top = GestSpacing.xxxl),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.md),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(icon, contentDescription = null, tint = colors.textSecondary, modifier = Modifier.size(17.dp))
                Text(text = title, color = colors.textPrimary, style = GestType.calloutSemibold)
            }
            Text(text = message, color = colors.textSecondary, style = GestType.footnote)
            // The action button needs both a title and a callback, otherwise it is omitted. The
            // secondary link below follows the same rule.
            if (actionTitle != null && onAction != null) {
                GestSecondaryButton(text = actionTitle, onClick = onAction, modifier = Modifier.padding(top = GestSpacing.xs))
            }
            if (secondaryTitle != null && onSecondary != null) {
                // Remembered inside the branch, so the source is created only while the secondary
                // link is shown and is dropped when it disappears.
                val source = remember { MutableInteractionSource() }
                Text(
                    text = secondaryTitle,
                    color = colors.textTertiary,
                    style = GestType.caption,
                    modifier = Modifier.clickable(interactionSource = source, indication = null, onClick = onSecondary),
                )
            }
        }
    }
    when {
        // A non-scrollable view wins over pullToRefresh. Refresh is offered only when onAction
        // exists, since it doubles as the refresh callback.
        !scrollable -> Box(modifier = modifier, contentAlignment = Alignment.TopStart) { Content() }
        // For example, pullToRefresh = true with onAction = null falls through to the plain
        // scrolling column. refreshing only drives the indicator, so the caller must set it back
        // to false when the refresh finishes.
        pullToRefresh && onAction != null -> PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = onAction,
            modifier = modifier,
        ) {
            // fillMaxSize plus verticalScroll gives the refresh box a scrollable child covering
            // its whole area, so the pull can start anywhere, even when the content is short.
            Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) { Content() }
        }
        else -> Column(modifier = modifier.verticalScroll(rememberScrollState())) { Content() }
    }
}

/** Compact inline failure row with a retry control. */
@Composable
fun GestRefreshErrorBanner(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    val colors = GestTheme.colors
    // The first padding is an outer margin, and the clip, tint and second padding then apply to
    // the inner box. Swapping this order would paint the statusPending tint into the margin.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = GestSpacing.xl, top = GestSpacing.sm, end = GestSpacing.xl)
            .clip(RoundedCornerShape(GestRadius.md))
            .background(GestColor.statusPending.copy(alpha = 0.1f))
            .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Outlined.WarningAmber,
            contentDescription = null,
            tint = GestColor.statusPending,
            modifier = Modifier.size(14.dp),
        )
        // weight(1f) keeps the retry link at its natural width; the message wraps to at most two
        // lines, then ellipsizes.
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            color = colors.textSecondary,
            style = GestType.caption,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        val source = remember { MutableInteractionSource() }
        Text(
            text = "Riprova",
            color = colors.ink,
            style = GestType.captionSemibold,
            modifier = Modifier.clickable(interactionSource = source, indication = null, onClick = onRetry),
        )
    }
}

@Composable
fun GestLoadingView(modifier: Modifier = Modifier, message: String? = null) {
    val colors = GestTheme.colors
    // fillMaxSize combined with spacedBy(..., CenterVertically) centres the spinner and optional
    // message as one group in the middle of the available area.
    Column(
        modifier = modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(GestSpacing.sm, Alignment.CenterVertically),
    ) {
        CircularProgressIndicator(
            color = colors.ink,
            strokeWidth = 2.dp,
            modifier = Modifier.size(22.dp),
        )
        if (message != null) Text(text = message, color = colors.textSecondary, style = GestType.footnote)
    }
}

/**
 * Only changes drawing: 1 when enabled, otherwise disabledAlpha (0.5 by default). Touch handling
 * is untouched.
 */
fun Modifier.gestEnabledAlpha(enabled: Boolean, disabledAlpha: Float = 0.5f) = alpha(if (enabled) 1f else disabledAlpha)

/**
 * Measures the content [amount] wider on each side than the incoming max width and shifts it
 * left by [amount], so it bleeds past the parent's horizontal padding while reporting the
 * parent's max width.
 */
fun Modifier.bleedHorizontal(amount: Dp): Modifier = layout { measurable, constraints ->
    val extraPx = amount.roundToPx() * 2
    // Example: amount 16dp at density 2 gives 32px, so extraPx is 64. With a maxWidth of 300, the
    // child is measured at exactly 364px.
    val widenedWidth = constraints.maxWidth + extraPx
    val placeable = measurable.measure(
        constraints.copy(minWidth = widenedWidth, maxWidth = widenedWidth),
    )
    // Reporting the incoming max width rather than placeable.width keeps the extra width hidden
    // from the parent. Placing at minus 32px in the example lets 32px overhang on each side.
    layout(constraints.maxWidth, placeable.height) {
        placeable.place(-amount.roundToPx(), 0)
    }
}

/**
 * Fit-to-width text: while the layout overflows, the font size shrinks in 8% steps down to
 * [minScale] of the base size; past that it falls back to the requested [maxLines]/ellipsis
 * behaviour. The text is only drawn once the size has settled. The scale resets whenever the
 * text, style or [maxLines] change.
 */
@Composable
fun GestFitText(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    minScale: Float = 0.7f,
    /**
     * Default 1 keeps single-line fitting without soft wrap. `> 1` wraps to at most that many
     * lines instead, still shrinking first while the text overflows.
     */
    maxLines: Int = 1,
) {
    // Writing scale from onTextLayout triggers another layout pass. With minScale 0.7 the steps
    // are 1, 0.92, 0.8464, 0.7787, 0.7164, then max(0.7, 0.659) = 0.7. At 0.7, scale > minScale is
    // false, so ready becomes true even if the text still overflows.
    var scale by remember(text, style, maxLines) { mutableFloatStateOf(1f) }
    // While ready is false, drawWithContent skips drawContent, so the text keeps its laid-out
    // space but stays blank and the oversized intermediate sizes are never shown.
    var ready by remember(text, style, maxLines) { mutableStateOf(false) }
    val scaledStyle = style.copy(fontSize = style.fontSize * scale)
    // Single-line mode turns off softWrap, so a long line shows up as visual overflow instead of
    // wrapping. With maxLines above 1 the text wraps, and overflow means more lines than maxLines.
    val singleLine = maxLines <= 1
    Text(
        text = text,
        modifier = modifier.drawWithContent { if (ready) drawContent() },
        color = color,
        style = scaledStyle,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        softWrap = !singleLine,
        onTextLayout = { result ->
            if (result.hasVisualOverflow && scale > minScale) {
                scale = maxOf(minScale, scale * 0.92f)
            } else {
                ready = true
            }
        },
    )
}

@Composable
private fun gestAsyncPlaceholder(loading: Boolean) {
    // Fills whatever box hosts it with the sunken surface and centres a quaternary image icon.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(GestColor.surfaceSunken),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Filled.Image,
            contentDescription = null,
            tint = GestColor.textQuaternary,
            modifier = Modifier.size(if (loading) 16.dp else 18.dp),
        )
    }
}

@Composable
private fun pressState(): Pair<MutableInteractionSource, Boolean> {
    // The source is remembered so press tracking survives recomposition. pressed is read here and
    // returned as a plain Boolean, so callers get its current value, and the caller must hand the
    // same source to clickable.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    return source to pressed
}
