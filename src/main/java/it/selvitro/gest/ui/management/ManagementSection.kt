/*
 * Builds the Compose screen for owners' monthly statements. ManagementSection gets a
 * ManagementViewModel, starts its load, and fills a GestMenuPage: the hero has the month switcher,
 * property picker and totals, and the list below holds the config cards, the scope card, an invite
 * to set missing conditions, one card per booking and the summary cards. Everything shown is read
 * from the view model (statement, state, month, selected property), and the switchers write back
 * through shiftMonth and selectProperty. Tapping a config card or the invite sets local
 * configEditing state, which opens ConfigSheet; the sheet re-parses its four numeric fields on
 * each recomposition and hands them to configSheetSaveAction.
 */
package it.selvitro.gest.ui.management

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.UnfoldMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.selvitro.gest.data.model.MonthlyStatementDTO
import it.selvitro.gest.ui.components.GestFitText
import it.selvitro.gest.ui.components.GestKickerLabel
import it.selvitro.gest.ui.components.bookingsWord
import it.selvitro.gest.ui.earnings.GlassArrow
import it.selvitro.gest.ui.earnings.HeroChip
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestDepth
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.data.model.PropertyStatementConfigDTO
import it.selvitro.gest.ui.components.GestLoadState
import it.selvitro.gest.ui.components.GestMenuPage
import it.selvitro.gest.ui.components.GestSectionHeader
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.ui.unit.sp
import it.selvitro.gest.ui.components.GestRowCard
import it.selvitro.gest.ui.theme.gestPressable
import it.selvitro.gest.data.model.StatementRowDTO
import it.selvitro.gest.ui.components.dateRangeLabel
import it.selvitro.gest.ui.components.nightsLabel
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.Percent
import androidx.compose.material.icons.outlined.SouthEast
import androidx.compose.runtime.rememberCoroutineScope
import it.selvitro.gest.ui.components.GestFormError
import it.selvitro.gest.ui.components.GestFormFooter
import it.selvitro.gest.ui.components.GestFormHeader
import it.selvitro.gest.ui.components.GestFormSection
import it.selvitro.gest.ui.components.GestFormSheet
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import it.selvitro.gest.ui.components.GestFormField
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.unit.Dp
import it.selvitro.gest.ui.theme.GestRadius
import androidx.compose.material.icons.outlined.Tune
import it.selvitro.gest.ui.components.GestSecondaryButton
import androidx.compose.material.icons.outlined.EventBusy
import it.selvitro.gest.ui.components.GestEmptyCard
import it.selvitro.gest.ui.components.GestRefreshErrorBanner

// Hero card at the top of the screen, with the month switcher, the property picker and the
// monthly totals.
@Composable
private fun Hero(vm: ManagementViewModel, dto: MonthlyStatementDTO?) {
    val c = GestTheme.colors
    // Kept across recompositions so the dropdown stays open; it is set back to false both on
    // dismiss and when an option is picked.
    var menuOpen by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .gestDepth(24.dp, true)
            // Flush top, rounded bottom.
            .clip(RoundedCornerShape(0.dp, 0.dp, 24.dp, 24.dp))
            .background(GestColor.navyDepth)
            .padding(start = GestSpacing.xl, end = GestSpacing.xl, top = GestSpacing.sm, bottom = GestSpacing.xxl),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.lg),
    ) {
        // Kicker + month switcher
        GestKickerLabel(text = "Conti proprietari", onDark = true)
        // Row with the two arrows at its edges and the month title between them.
        Row(
            modifier = Modifier.testTag("management-month-switcher"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // shiftMonth takes a signed offset: -1 for the left arrow, 1 for the right one.
            GlassArrow(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Mese precedente") { vm.shiftMonth(-1) }
            // weight(1f) gives the title all the width between the arrows, and minScale lets
            // GestFitText shrink a long title down to half its size.
            GestFitText(
                text = vm.month.title,
                style = GestType.pageTitle.copy(textAlign = TextAlign.Center),
                color = Color.White,
                modifier = Modifier.weight(1f),
                minScale = 0.5f,
            )
            GlassArrow(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Mese successivo") { vm.shiftMonth(1) }
        }
        // Property picker pill with its dropdown menu
        Box {
            // clickable comes before padding, so the whole pill, padding included, opens the menu.
            // The semantics description carries the selected title because both icons have null
            // descriptions.
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.1f))
                    .border(GestBorder.hairline, Color.White.copy(alpha = 0.18f), CircleShape)
                    .clickable { menuOpen = true }
                    .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.sm)
                    .semantics { contentDescription = "Struttura: ${vm.selectedTitle}" }
                    .testTag("management-property-picker"),
                horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.Home, contentDescription = null, modifier = Modifier.size(14.dp), tint = c.signature)
                Text(vm.selectedTitle, style = GestType.footnoteMedium, color = Color.White, maxLines = 1)
                Icon(Icons.Outlined.UnfoldMore, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.White.copy(alpha = 0.7f))
            }
            // Anchored to the surrounding Box, so the menu opens under the pill.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // A null id stands for all properties and is always first, followed by
                // vm.properties in their own order. With properties A and B this gives (null,
                // "Tutte le strutture"), (A.id, A.title), (B.id, B.title).
                val options: List<Pair<String?, String>> =
                    buildList {
                        add(null to "Tutte le strutture")
                        vm.properties.forEach { add(it.id to it.title) }
                    }
                // Each pick closes the menu before calling selectProperty; the "all" row passes
                // null.
                options.forEach { (id, title) ->
                    DropdownMenuItem(
                        text = { Text(title) },
                        onClick = {
                            menuOpen = false
                            vm.selectProperty(id)
                        },
                        trailingIcon = {
                            if (vm.selectedPropertyId == id) {
                                // Shown on the row whose id equals selectedPropertyId. With no
                                // property selected both are null, so the "Tutte le strutture" row
                                // gets the check.
                                Icon(Icons.Outlined.Check, contentDescription = null)
                            }
                        })
                }
            }
        }
        // Hero total + booking/night chips
        dto?.let {
            // heroFigure turns the totals into the large amount text and the caption under it.
            val (amount, label) = heroFigure(it.totals)
            GestFitText(text = amount, style = GestType.heroText, color = Color.White, minScale = 0.4f)
            Text(label, style = GestType.footnoteMedium, color = c.textOnNavyMuted, maxLines = 2)
            // With zero bookings only the amount and its caption show, and the chips are left out.
            if (it.totals.bookings > 0) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    HeroChip(it.totals.bookings.toString(), bookingsWord(it.totals.bookings))
                    // "notte" only when nights is exactly 1; any other count uses "notti".
                    HeroChip(it.totals.nights.toString(), if (it.totals.nights == 1) "notte" else "notti")
                }
            }
        }
    }
}

/**
 * Entry composable of the section. onBack is passed through to GestMenuPage, and a null onBack is
 * handed on unchanged.
 */
@Composable
fun ManagementSection(onBack: (() -> Unit)? = null) {
    // The fixed key makes later calls in the same ViewModelStoreOwner return the same instance, so
    // the factory builds a ManagementViewModel on GestAppGraph.api only the first time.
    val vm: ManagementViewModel = viewModel(
        key = "management",
        factory = viewModelFactory {
            initializer { ManagementViewModel(GestAppGraph.api) }
        },
    )
    // Keyed on Unit, so load runs once each time the section enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }
    // Property config whose sheet is open, if any.
    var configEditing by remember { mutableStateOf<PropertyStatementConfigDTO?>(null) }
    // Copied into a local val so the null check below smart-casts it; vm.statement itself is a
    // property of another class and cannot be smart-cast.
    val statement = vm.statement
    // The page gets the load state, error text, retry and pull-to-refresh from the view model. The
    // hero gets the statement only in the Loaded state; in any other state it still shows the
    // switchers and picker, but no figures.
    GestMenuPage(
        state = vm.state,
        errorMessage = "Impossibile caricare i conti",
        onRetry = vm::load,
        isRefreshing = vm.isRefreshing,
        onRefresh = vm::refresh,
        bottomPadding = GestSpacing.xxxl,
        onBack = onBack,
        hero = {
            Hero(
                vm = vm,
                dto = if (vm.state == GestLoadState.Loaded) statement else null,
            )
        },
    ) {
        // With no statement the list body stays empty, and GestMenuPage shows only the hero and
        // its own state handling.
        if (statement != null) {
            // When a refresh fails while a statement is already shown, this banner comes first;
            // its retry calls refresh, not load.
            vm.refreshErrorMessage?.let { message ->
                item { GestRefreshErrorBanner(message = message, onRetry = vm::refresh) }
            }

            // onEdit stores the tapped config, which opens the sheet for it.
            item { ConfigSection(dto = statement, onEdit = { configEditing = it }) }
            item { VisibilityCard(vm = vm) }

            // Properties in the current scope whose conditions are not set, judged by
            // isConfigured.
            val unconfigured = statement.configs.filter { !it.config.isConfigured() }
            // The invite needs both an unconfigured property and at least one booking row. For
            // example, 2 of 3 properties unset with 5 rows shows the card with count 2, while 0
            // rows shows no invite.
            if (unconfigured.isNotEmpty() && statement.rows.isNotEmpty()) {
                // Each tap opens the first property still unconfigured; a save reloads the list.
                item { InviteCard(count = unconfigured.size, onClick = { configEditing = unconfigured.first() }) }
            }

            // No bookings: one empty card naming the month takes the place of the rows and the
            // three summary cards.
            if (statement.rows.isEmpty()) {
                item {
                    GestEmptyCard(Icons.Outlined.EventBusy, "Nessuna prenotazione", "Nessuna prenotazione con check-in a ${vm.month.title}.")
                }
            } else {
                // Worked out once from all rows and then shared by every RowCard.
                val showsPropertyOnRows = showsPropertyOnRows(statement.rows)
                // Keyed by bookingId so items keep their state when the list changes. Lazy lists
                // need keys that are unique, so each bookingId may appear only once.
                items(statement.rows, key = { it.bookingId }) { row ->
                    RowCard(dto = row, showsProperty = showsPropertyOnRows)
                }
                // The totals, city tax and commission cards follow the rows in this order and
                // exist only when there are rows.
                item { TotalsCard(dto = statement) }
                item { CityTaxCard(dto = statement) }
                item { SelvitroCard(dto = statement) }
            }

            // The footnote is added in both branches, after either the empty card or the summary
            // cards.
            item(content = statementFootnote)
        }
    }
    // Drawn outside GestMenuPage, after it, so the sheet is not part of the lazy list. Dismissing
    // it sets configEditing back to null.
    configEditing?.let { dto ->
        ConfigSheet(
            model = vm,
            dto = dto,
            onDismiss = { configEditing = null },
        )
    }
}

/**
 * Header, then one ConfigCard per property config, with tap-to-edit passed up through onEdit.
 */
@Composable
private fun ConfigSection(dto: MonthlyStatementDTO, onEdit: (PropertyStatementConfigDTO) -> Unit) {
    Column(
        modifier = Modifier.padding(start = GestSpacing.xl, top = GestSpacing.xl, end = GestSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.lg),
    ) {
        GestSectionHeader("Parametri di gestione")
        // With no configs, only this note appears under the header and the loop below adds
        // nothing.
        if (dto.configs.isEmpty()) {
            Text(
                "Nessuna struttura nel perimetro selezionato.",
                style = GestType.footnote,
                color = GestTheme.colors.textSecondary,
            )
        }
        // With a single config the card shows the generic "Condizioni di gestione" heading in
        // place of the property name.
        dto.configs.forEach { cfg ->
            // Card titles are only needed when more than one property is listed
            val showsTitle = dto.configs.size > 1
            ConfigCard(
                cfg = cfg,
                showsTitle = showsTitle,
                onClick = { onEdit(cfg) },
            )
        }
    }
}

/*
 * Card with the management conditions of a property: shows the commission grid when the
 * configuration is set, otherwise a "to be set" badge and a hint. Tapping it opens the editor.
 */
@Composable
private fun ConfigCard(cfg: PropertyStatementConfigDTO, showsTitle: Boolean, onClick: () -> Unit) {
    val c = GestTheme.colors
    // Decides both the "DA IMPOSTARE" badge and whether the grid or the hint text is shown below.
    val configured = cfg.config.isConfigured()
    GestRowCard(
        modifier = Modifier
            .gestPressable(onClick = onClick)
            .semantics { contentDescription = "Tocca per modificare i parametri di gestione" }
            .testTag("management-config-${cfg.propertyId}"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
            // weight(1f, fill = false) lets a long title shrink so the badge and edit icon stay
            // visible, without taking extra space when the title is short.
            Text(
                text = if (showsTitle) cfg.propertyTitle else "Condizioni di gestione",
                style = GestType.headline, color = c.ink,
                modifier = Modifier.weight(1f, fill = false),
            )
            if (!configured) {
                Text(
                    "DA IMPOSTARE",
                    color = GestColor.statusPending,
                    style = GestType.micro.copy(letterSpacing = 0.6.sp),
                    modifier = Modifier
                        .background(GestColor.statusPending.copy(alpha = 0.14f), CircleShape)
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                )
            }
            // This weighted spacer pushes the edit icon to the right edge.
            Box(Modifier.weight(1f))
            Box(
                Modifier
                    .size(26.dp)
                    .background(c.navy.copy(alpha = 0.08f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Outlined.Edit, null, tint = c.ink, modifier = Modifier.size(13.dp))
            }
        }
        // Fixed gap between the title row and the body.
        Box(Modifier.height(GestSpacing.md))
        if (configured) {
            // Four stats, so Grid3 lays out one full row of three and a second row with one cell
            // and two placeholders.
            Grid3(
                listOf(
                    "Commissione" to commissionText(cfg.config),
                    "Costo canale" to mgmtPercentText(cfg.config.channelFeePercent),
                    "Ritenuta" to mgmtPercentText(cfg.config.taxWithholdingPercent),
                    "City tax" to cityTaxRateText(cfg.config.cityTaxAdultNight),
                ),
                false,
            )
        } else {
            Text(
                "Commissione, base di calcolo, detrazioni di canale, ritenuta e city tax non sono ancora impostate: il consuntivo mostra solo i lordi. Tocca per impostarle.",
                style = GestType.footnote, color = c.textSecondary,
            )
        }
    }
}

// ══════════════════════════════════════════════════════════════════════
//  Grids
// ══════════════════════════════════════════════════════════════════════

@Composable
private fun Grid3(items: List<Pair<String, String>>, dark: Boolean) {
    // Splits the items into rows of three; 5 items become rows of 3 and 2, and the second row gets
    // one placeholder.
    val rows = items.chunked(3)
    Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.md)) {
        rows.forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
                verticalAlignment = Alignment.Top,
            ) {
                // Each cell gets weight 1f, so every cell has a third of the row whatever its text
                // length.
                row.forEach { (l, v) -> MiniStat(l, v, dark, Modifier.weight(1f)) }
                // Segnaposto invisibili: mantengono le celle a larghezza costante.
                repeat(3 - row.size) { Box(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Cell of Grid3: dark switches label and value colours for navy backgrounds.
 */
@Composable
private fun MiniStat(label: String, value: String, dark: Boolean, modifier: Modifier) {
    val clr = GestTheme.colors
    // Colonna griglia statistiche: allineata a sinistra.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Etichetta in maiuscolo, su una sola riga.
        Text(
            label.uppercase(),
            color = if (dark) clr.textOnNavyMuted else clr.textTertiary,
            maxLines = 1,
            style = GestType.micro.copy(letterSpacing = 0.8.sp),
        )
        // Valore: il testo si riduce (fino al 60%) per stare nella cella.
        GestFitText(
            value,
            GestType.bodySemibold,
            if (dark) Color.White else clr.ink,
            minScale = 0.6f,
        )
    }
}

@Composable
private fun RowCard(dto: StatementRowDTO, showsProperty: Boolean) {
    val c = GestTheme.colors
    // The test tag includes the bookingId, so each row can be found on its own.
    GestRowCard(Modifier.testTag("management-row-${dto.bookingId}")) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // A null or blank guest name falls back to "Ospite".
                GestFitText(dto.guestName?.takeIf { it.isNotBlank() } ?: "Ospite", GestType.headline, c.ink, minScale = 0.7f)
                // Property title only when the rows come from more than one property, as decided
                // by showsPropertyOnRows.
                if (showsProperty) Text(dto.propertyTitle, color = c.textSecondary, style = GestType.caption)
                // Date range and nights label joined with a middle dot.
                Text(
                    dateRangeLabel(dto.dateStart, dto.dateEnd) + " · " + nightsLabel(dto.nights),
                    color = c.textSecondary, style = GestType.footnote,
                )
            }
            // Right column with the host share; padding keeps it apart from the weighted left
            // column.
            Column(Modifier.padding(start = GestSpacing.md), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                Text(mgmtMoneyText(dto.quotaHost), color = c.ink, style = GestType.title3)
                Text("QUOTA HOST", style = GestType.micro.copy(letterSpacing = 0.8.sp), color = c.textTertiary)
            }
        }
        // A hairline-high box used as a divider, with lg space above and below.
        Box(Modifier.padding(vertical = GestSpacing.lg).fillMaxWidth().height(GestBorder.hairline).background(c.border))
        // Five per-booking amounts: a row of three and a row of two with one placeholder.
        Grid3(
            listOf(
                "Lordo" to mgmtMoneyText(dto.lordo),
                "Detrazioni" to mgmtMoneyText(dto.detrazioni),
                "Netto" to mgmtMoneyText(dto.netto),
                "Commissione" to mgmtMoneyText(dto.commissione),
                "City tax" to mgmtMoneyText(dto.cityTax),
            ),
            false,
        )
    }
}

// Renders the city tax summary row with its icon, caption and amount.
@Composable
private fun CityTaxCard(dto: MonthlyStatementDTO) {
    val colors = GestTheme.colors
    // The outer padding sits on this Box rather than on GestRowCard, so the card keeps its own
    // modifiers.
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier.padding(
            start = GestSpacing.xl,
            end = GestSpacing.xl,
            top = GestSpacing.lg,
        ),
    ) {
        GestRowCard {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
            ) {
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .size(40.dp)
                        .background(GestColor.navyDepth, CircleShape),
                ) {
                    Icon(Icons.Outlined.AccountBalance, contentDescription = null,
                        tint = colors.signature, modifier = Modifier.size(17.dp))
                }
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("City tax", style = GestType.calloutSemibold, color = colors.ink)
                    // The caption is built from both the totals and the property configs by
                    // cityTaxCaption.
                    Text(cityTaxCaption(dto.totals, dto.configs),
                        style = GestType.caption, color = colors.textSecondary)
                }
                // Shows the month's total city tax, the same totals.cityTax value found in
                // TotalsCard's grid.
                Text(mgmtMoneyText(dto.totals.cityTax),
                    style = GestType.title2, color = colors.ink)
            }
        }
    }
}

/**
 * Shows the month's SelviTro commission from the statement totals, or an explanation when it could
 * not be computed.
 */
@Composable
internal fun SelvitroCard(dto: MonthlyStatementDTO) {
    val colors = GestTheme.colors
    val totals = dto.totals
    // NavyCard with lg top padding, smaller than the xl gap TotalsCard uses above itself.
    NavyCard(topPad = GestSpacing.lg) {
        GestKickerLabel(text = "Competenze SelviTro del mese")
        GestFitText(
            text = mgmtMoneyText(totals.commissione),
            style = GestType.heroText.copy(fontSize = 30.sp),
            color = Color.White,
            minScale = 0.5f,
        )
        // A null commission total means it could not be computed, and the text sends the user to
        // the settings. Otherwise it counts the bookings: with 3 bookings it reads "su 3 "
        // followed by bookingsWord(3).
        val nota = if (totals.commissione != null) {
            "Totale commissioni di gestione su ${totals.bookings} ${bookingsWord(totals.bookings)}."
        } else {
            "Commissione non calcolabile: imposta percentuale e base nei parametri di gestione."
        }
        Text(nota, color = colors.textOnNavyMuted, style = GestType.footnote)
    }
}

/**
 * Foglio per modificare i parametri di gestione della proprietà.
 */
@Composable
private fun ConfigSheet(
    model: ManagementViewModel,
    dto: PropertyStatementConfigDTO,
    onDismiss: () -> Unit,
) {
    val colors = GestTheme.colors
    // remember has no key, so each field takes its text from dto once, when the sheet enters
    // composition, and then holds the user's edits.
    val commissione = remember { mutableStateOf(dto.config.commissionPercent.mgmtFieldText()) }
    // A missing commission base starts as "netto".
    val base = remember { mutableStateOf(dto.config.commissionBase ?: "netto") }
    val canale = remember { mutableStateOf(dto.config.channelFeePercent.mgmtFieldText()) }
    val ritenuta = remember { mutableStateOf(dto.config.taxWithholdingPercent.mgmtFieldText()) }
    val cityTax = remember { mutableStateOf(dto.config.cityTaxAdultNight.mgmtFieldText()) }
    // Shared with the save action; while true the save button is disabled and shows saving.
    val isSubmitting = remember { mutableStateOf(false) }
    // Scope tied to the sheet's composition, in which the save action runs its work.
    val scope = rememberCoroutineScope()

    // All'apertura del foglio azzera l'errore di salvataggio residuo.
    LaunchedEffect(Unit) { model.clearSaveError() }

    // Commissione, costo canale, ritenuta e city tax, in quest'ordine.
    val fields = listOf(
        commissione.value,
        canale.value,
        ritenuta.value,
        cityTax.value,
    ).map { parseDecimal(it) }
    // Only the Invalid case blocks saving. An empty commission field is allowed, as the footer
    // below explains.
    val hasInvalid = fields.any { it == DecimalField.Invalid }

    // Built again on every recomposition, so a tap on Save uses the latest parsed fields and the
    // current base.
    val save = configSheetSaveAction(scope, isSubmitting, model, dto, fields, onDismiss, base)

    // Saving is possible only when no save is running and none of the four fields parses as
    // Invalid.
    GestFormSheet(
        title = "Parametri di gestione",
        saveLabel = "Salva",
        canSave = !isSubmitting.value && !hasInvalid,
        isSaving = isSubmitting.value,
        onDismiss = onDismiss,
        onSave = save,
        saveTestTag = "management-save",
        subtitle = dto.propertyTitle,
    ) {
        GestFormHeader("Commissione di gestione", Icons.Outlined.Percent)
        GestFormSection { ConfigSheetCommissionSection(commissione, base) }
        // Index 0 is the commission, following the order of the fields list.
        if (fields[0] == DecimalField.Invalid) {
            GestFormFooter("Percentuale non valida.", color = GestColor.statusCancelled)
        }
        GestFormFooter(
            "Il netto è il lordo meno le detrazioni di canale. " +
                "Campo vuoto = commissione non impostata.",
        )
        GestFormHeader("Detrazioni sul lordo", Icons.Outlined.SouthEast)
        GestFormSection { ConfigSheetFeesSection(canale, ritenuta) }
        // Indices 1 and 2 are channel fee and withholding; they share one error footer.
        if (fields[1] == DecimalField.Invalid || fields[2] == DecimalField.Invalid) {
            GestFormFooter("Percentuale non valida.", color = GestColor.statusCancelled)
        }
        GestFormFooter(
            "Es. Airbnb: 3,66% di costo servizio host (IVA inclusa) + 21% di ritenuta fiscale.",
        )
        GestFormHeader("City tax", Icons.Outlined.AccountBalance)
        GestFormSection { ConfigSheetCityTaxRow(colors, cityTax) }
        // Index 3 is the city tax amount, so its error says amount rather than percentage.
        if (fields[3] == DecimalField.Invalid) {
            GestFormFooter("Importo non valido.", color = GestColor.statusCancelled)
        }
        GestFormFooter(
            "Spetta interamente al proprietario: nel consuntivo non entra nelle competenze SelviTro.",
        )
        // The save error comes from the view model and was cleared when the sheet opened, so only
        // errors from this session show.
        model.saveErrorMessage?.let { GestFormError(it) }
    }
}

// This file holds one part of the management section's top-level functions: two
// composables that show a numeric input with a percent sign, and small helpers that
// store a value into a state holder for the configuration sheet.

@Composable
internal fun PercentField(
    value: String,
    placeholder: String,
    testTag: String,
    onValueChange: (String) -> Unit,
) {
    // Field and percent sign in one row: the field takes all the width except the trailing "%".
    Row(
        modifier = Modifier.padding(end = GestSpacing.lg),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Decimal keyboard only shapes the on-screen keys; the text is still checked by
        // parseDecimal in ConfigSheet.
        GestFormField(
            value = value,
            onValueChange = onValueChange,
            placeholder = placeholder,
            testTag = testTag,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.weight(1f),
        )
        Text(
            "%",
            color = GestTheme.colors.textSecondary,
            style = GestType.body,
        )
    }
}

@Composable
internal fun LabeledPercent(
    label: String,
    value: String,
    placeholder: String,
    testTag: String,
    onValueChange: (String) -> Unit,
) {
    // Label on the left with weight(1f), so it takes the space the field and "%" leave free.
    Row(
        modifier = Modifier.padding(start = GestSpacing.lg, end = GestSpacing.lg),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = GestTheme.colors.textPrimary,
            style = GestType.body,
        )
        // Caps the field at 120dp so a long value cannot push the label aside.
        Box(
            modifier = Modifier.widthIn(max = 120.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            GestFormField(
                value = value,
                onValueChange = onValueChange,
                placeholder = placeholder,
                testTag = testTag,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
        }
        Text(
            "%",
            color = GestTheme.colors.textSecondary,
            style = GestType.body,
        )
    }
}

/**
 * Replaces the whole config held in state with dto.
 */
internal fun setManagementConfig(
    state: MutableState<PropertyStatementConfigDTO>,
    dto: PropertyStatementConfigDTO,
) {
    state.value = dto
}

/**
 * Each of these five setters writes the given text into the given state, and they differ only in
 * name.
 */
internal fun setConfigSheetText1(state: MutableState<String>, text: String) {
    state.value = text
}

internal fun setConfigSheetText2(state: MutableState<String>, text: String) {
    state.value = text
}

internal fun setConfigSheetText3(state: MutableState<String>, text: String) {
    state.value = text
}

internal fun setConfigSheetText4(state: MutableState<String>, text: String) {
    state.value = text
}

internal fun setConfigSheetText5(state: MutableState<String>, text: String) {
    state.value = text
}

/**
 * Shared navy card used by TotalsCard and SelvitroCard.
 */
@Composable
private fun NavyCard(topPad: Dp, content: @Composable ColumnScope.() -> Unit) {
    val colors = GestTheme.colors
    // One shape is used for clip and border, so the gold edge follows the rounded corners.
    val shape = RoundedCornerShape(GestRadius.xl)
    // The first padding is outside the card and the last one is inside it, after background and
    // border.
    Column(
        modifier = Modifier.padding(start = GestSpacing.xl, top = topPad, end = GestSpacing.xl)
            .fillMaxWidth()
            .gestDepth(GestRadius.xl, true)
            .clip(shape)
            .background(GestColor.navyDepth)
            .border(GestBorder.hairline, colors.goldEdge, shape)
            .padding(GestSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.md),
    ) { content() }
}

@Composable
private fun TotalsCard(dto: MonthlyStatementDTO) {
    val colors = GestTheme.colors
    // Month totals, the same object the hero figures come from.
    val t = dto.totals
    NavyCard(topPad = GestSpacing.xl) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            GestKickerLabel(
                text = "Totali del mese",
                modifier = Modifier.weight(1f),
                onDark = true,
            )
            // Booking count with its word, then the nights label, for example "4 " followed by
            // bookingsWord(4) and then nightsLabel of the nights.
            Text(
                "${t.bookings} ${bookingsWord(t.bookings)} · ${nightsLabel(t.nights)}",
                color = colors.textOnNavyMuted, style = GestType.caption,
            )
        }
        // The owner's share of the month, in large type that GestFitText may shrink to half size.
        GestFitText(
            text = mgmtMoneyText(t.quotaHost),
            style = GestType.heroText.copy(fontSize = 30.sp), color = Color.White,
            minScale = 0.5f,
        )
        Text("Quota proprietario", color = colors.textOnNavyMuted, style = GestType.footnote)
        Box(
            Modifier.fillMaxWidth().height(GestBorder.hairline).background(Color.White.copy(alpha = 0.14f))
        )
        // The same five amounts as RowCard, summed for the month; dark = true picks the
        // light-on-navy colours.
        Grid3(
            listOf(
                "Lordo" to mgmtMoneyText(t.lordo),
                "Detrazioni" to mgmtMoneyText(t.detrazioni),
                "Netto" to mgmtMoneyText(t.netto),
                "Commissione" to mgmtMoneyText(t.commissione),
                "City tax" to mgmtMoneyText(t.cityTax),
            ),
            true,
        )
    }
}

/**
 * Banner that asks the user to set the conditions of the properties still unconfigured; count
 * drives the title and onClick opens the sheet.
 */
@Composable
private fun InviteCard(count: Int, onClick: () -> Unit) {
    val c = GestTheme.colors
    // One status colour drives the tinted background, the border and the icon.
    val pending = GestColor.statusPending
    // The outer horizontal and bottom padding sits outside the tinted background; the last padding
    // is inside it.
    Row(
        modifier = Modifier
            .padding(horizontal = GestSpacing.xl).padding(bottom = GestSpacing.lg)
            .fillMaxWidth()
            .background(pending.copy(alpha = 0.1f), RoundedCornerShape(GestRadius.lg))
            .border(GestBorder.hairline, pending.copy(alpha = 0.35f), RoundedCornerShape(GestRadius.lg))
            .padding(GestSpacing.lg),
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Tune, contentDescription = null, modifier = Modifier.size(18.dp), tint = pending)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(unconfiguredInviteTitle(count), color = c.textPrimary, style = GestType.bodySemibold)
            Text(
                "Il consuntivo mostra solo i lordi finché non imposti commissione, detrazioni e city tax.",
                color = c.textSecondary, style = GestType.caption,
            )
        }
        // The button only calls onClick; in ManagementSection that opens the first unconfigured
        // property.
        GestSecondaryButton("Imposta", onClick = onClick)
    }
}

/** The statement's scope: the chosen property (or all) and month, and how many properties it counts. */
@Composable
private fun VisibilityCard(vm: ManagementViewModel) {
    val c = GestTheme.colors
    // Counts the configs in the current statement, or 0 when there is no statement yet.
    val count = vm.statement?.configs?.size ?: 0
    GestRowCard(Modifier.padding(start = GestSpacing.xl, top = GestSpacing.lg, end = GestSpacing.xl).testTag("management-scope")) {
        // Selected property title and month title, joined with a middle dot.
        Text("${vm.selectedTitle} · ${vm.month.title}", style = GestType.calloutSemibold, color = c.ink)
        Text(
            "$count ${if (count == 1) "struttura" else "strutture"} nel consuntivo. Cambia struttura o mese dall'intestazione.",
            style = GestType.caption,
            color = c.textSecondary,
        )
    }
}
