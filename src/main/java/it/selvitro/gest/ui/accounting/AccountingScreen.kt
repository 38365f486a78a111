/*
 * Renders the accounting pages: a list of properties under an all-properties summary and, drawn
 * over it, a detail page for one property with channel performance, bookings and an editable
 * settings sheet. AccountingScreen keeps the opened property as an (id, title) pair. Setting the
 * pair draws AccountingPropertyScreen on top, and clearing it through the back bar or system back
 * returns to the list. Each screen reads period and state from its own AccountingViewModel, calls
 * start once when it enters composition, and calls load on a period change, a retry or a pull to
 * refresh. SettingsSheet holds editable copies of costs and channel rules and hands them to
 * saveSettingsSheet on save.
 */
package it.selvitro.gest.ui.accounting

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.ui.components.GestBackBar
import it.selvitro.gest.ui.components.GestKickerLabel
import it.selvitro.gest.ui.components.GestLoadingView
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.platform.testTag
import it.selvitro.gest.ui.components.GestFilterPill
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestRadius
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import it.selvitro.gest.data.model.AccountingTotalsDTO
import it.selvitro.gest.ui.components.formatPrice
import it.selvitro.gest.ui.theme.GestColor
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import it.selvitro.gest.data.model.AccountingPropertyDTO
import it.selvitro.gest.ui.theme.gestPressable
import androidx.compose.foundation.clickable
import androidx.compose.ui.graphics.Color
import it.selvitro.gest.ui.components.GestFitText
import androidx.compose.material.icons.outlined.Tune
import it.selvitro.gest.ui.components.GestDivider
import androidx.compose.runtime.rememberCoroutineScope
import it.selvitro.gest.ui.components.GestFormError
import it.selvitro.gest.ui.components.GestFormFooter
import it.selvitro.gest.ui.components.GestFormHeader
import it.selvitro.gest.ui.components.GestFormSection
import it.selvitro.gest.ui.components.GestFormSheet
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import it.selvitro.gest.ui.components.GestFormField
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.MutableState
import it.selvitro.gest.data.model.BestChannelDTO
import it.selvitro.gest.data.model.ChannelPerformanceDTO
import androidx.compose.foundation.horizontalScroll
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import it.selvitro.gest.data.model.AccountingSettingsBody
import it.selvitro.gest.ui.components.GestFormDivider
import it.selvitro.gest.ui.components.GestFormPickerRow

/**
 * Each pair maps a stored rule value to the label shown in the picker. ruleFormFields looks up the
 * current value by the pair's first element and shows its second.
 */
private val vatOptions = listOf("" to "\u2014", "si" to "S\u00ec (senza partita IVA)", "no" to "No (reverse charge)")
/**
 * Same shape as vatOptions, used for who collects the city tax. A RuleForm.collectedBy outside
 * these keys cannot be displayed, because the lookup in ruleFormFields uses first.
 */
private val collectedOptions = listOf("" to "\u2014", "ota" to "Canale", "host" to "Gestore")

@Composable
fun AccountingScreen(onBack: () -> Unit, initialPeriod: AccountingPeriod = AccountingPeriod.ThisMonth) {
    // The key fixes which instance this screen gets from the view model store. The detail screen
    // uses "accounting-<id>", so each property has its own view model, separate from the list's.
    val vm: AccountingViewModel = viewModel(key = "accounting") { AccountingViewModel(GestAppGraph.api) }
    // Runs once each time the screen enters composition. Recompositions and period changes do not
    // call start again; they go through vm.load.
    LaunchedEffect(Unit) { vm.start(initialPeriod) }
    // Null means only the list is visible. A non-null pair opens the detail for that property id
    // with that title.
    var openProperty by remember { mutableStateOf<Pair<String, String>?>(null) } // (id, title)
    val c = GestTheme.colors
    // The outer Box lets the property detail, composed after the Column, sit on top of the list
    // instead of replacing it. The list stays composed, along with its scroll position.
    Box(Modifier.fillMaxSize().background(c.background)) {
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        GestBackBar(onBack = onBack, title = "Contabilità")
        PullToRefreshBox(
            isRefreshing = vm.isRefreshing,
            onRefresh = { vm.load(pullToRefresh = true) },
            modifier = Modifier.fillMaxSize(),
        ) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(GestSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.xl),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.xs)) {
                GestKickerLabel("Contabilità")
                Text(
                    "Tutti i canali",
                    style = GestType.pageTitle,
                    color = c.textPrimary,
                )
            }
            // Passes the chosen period to load. PeriodPicker already filters out taps on the
            // period that is already selected.
            PeriodPicker(vm.period) { vm.load(it) }
            when (val s = vm.state) {
                // Loading takes a fixed 200dp box, so the spinner has room inside the vertically
                // scrolling column, which gives its children no bounded height.
                AccountingState.Loading -> Box(Modifier.fillMaxWidth().height(200.dp)) { GestLoadingView(message = "Calcolo dei conti…") }
                is AccountingState.Error -> ErrorBox(s.message) { vm.load() }
                is AccountingState.Loaded -> {
                    // The title joins a fixed prefix with the loaded state's own period label. It
                    // uses the period the data was computed for, which may differ from vm.period
                    // while a new load is pending.
                    SummaryCard("Tutte le strutture · ${s.period.label()}", s.data.totals)
                    GestKickerLabel("Strutture")
                    // Each row's click captures its own p, so opening a row stores that property's
                    // id and title.
                    for (p in s.data.properties) PropertyRow(p) { openProperty = p.propertyId to p.title }
                }
            }
        }
        }
    }
    // The property detail is drawn over the list, inside the same Box
    openProperty?.let { (id, title) ->
        BackHandler { openProperty = null }
        // The list's current period becomes the detail's starting period. After that, the detail's
        // picker changes only the detail's view model, and the list keeps its own period.
        AccountingPropertyScreen(id, title, vm.period) { openProperty = null }
    }
    }
}

@Composable
private fun PeriodPicker(period: AccountingPeriod, onPeriodSelected: (AccountingPeriod) -> Unit) {
    Row(
        modifier = Modifier.testTag("accounting-period"),
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
    ) {
        // The pills follow the declaration order of AccountingPeriod. Exactly one is selected when
        // period is one of the entries.
        AccountingPeriod.entries.forEach { option ->
            GestFilterPill(
                title = option.title,
                selected = option == period,
                // Re-selecting the current period is a no-op.
                onClick = { if (option != period) onPeriodSelected(option) },
                modifier = Modifier.testTag("accounting-period-${option.name}"),
            )
        }
    }
}

// ──────────────────────────────────────────────────────────────────────
// Design-system components
// ──────────────────────────────────────────────────────────────────────

@Composable
private fun Card(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Card is the common frame for summaries, property rows, error boxes and lists. The caller's
    // modifier is applied before width, background and border, so clipping or press handling from
    // the caller wraps the whole card.
    val colors = GestTheme.colors
    val shape = RoundedCornerShape(GestRadius.lg)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.surfaceRaised, shape)
            .border(GestBorder.hairline, colors.border, shape)
            .padding(GestSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
        content = content,
    )
}

@Composable
private fun MissingBox(dto: AccountingTotalsDTO) {
    // The decision to draw the box is made by missingBoxVisible. SummaryCard can therefore call
    // MissingBox every time and let it hide itself.
    if (!missingBoxVisible(dto)) return
    val colors = GestTheme.colors
    Column(
        Modifier
            .fillMaxWidth()
            .background(
                GestColor.statusPending.copy(alpha = 0.10f),
                RoundedCornerShape(GestRadius.badge),
            )
            .padding(GestSpacing.md),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
        ) {
            Icon(
                Icons.Filled.Warning,
                contentDescription = null,
                tint = GestColor.statusPending,
                modifier = Modifier.size(13.dp),
            )
            Text(
                "Da completare",
                style = GestType.captionSemibold,
                color = colors.ink,
            )
        }
        // Shown only for a positive excluded gross amount. Zero or a negative amount adds no line.
        if (dto.lordoExcluded > 0) {
            Text(
                "${formatPrice(dto.lordoExcluded)} di lordo fuori dal netto per condizioni mancanti.",
                style = GestType.caption,
                color = colors.textSecondary,
            )
        }
        // Counts bookings that have no amount. The line appears only when at least one such
        // booking exists.
        if (dto.unpriced > 0) {
            Text(
                "${dto.unpriced} prenotazioni senza importo (calendario iCal): " +
                    "arriverà col collegamento diretto da Canali.",
                style = GestType.caption,
                color = colors.textSecondary,
            )
        }
        // The remaining missing items come from missingLine. An empty result draws nothing, so the
        // box can end with the heading and the two lines above.
        missingLine(dto)
            .takeIf { it.isNotEmpty() }
            ?.let {
                Text(
                    it,
                    style = GestType.caption,
                    color = colors.textSecondary,
                )
            }
    }
}

// Draws one accounting property as a pressable card with its net, gross
// and booking figures and the list of channels.
@Composable
private fun PropertyRow(p: AccountingPropertyDTO, onOpenProperty: () -> Unit) {
    val colors = GestTheme.colors

    // The clip uses the same lg radius as Card's background, so whatever gestPressable draws is
    // cut to the card's rounded corners. The test tag includes the property id, so each row can be
    // found on its own.
    Card(
        modifier = Modifier
            .clip(RoundedCornerShape(GestRadius.lg))
            .gestPressable(onClick = onOpenProperty)
            .testTag("accounting-property-${p.propertyId}"),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title is trimmed and limited to one line. The weight gives it all the width the
            // arrow does not use.
            Text(
                p.title.trim(),
                color = colors.textPrimary,
                style = GestType.calloutSemibold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = colors.textTertiary,
                modifier = Modifier.size(16.dp),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(GestSpacing.lg), verticalAlignment = Alignment.Top) {
            // The net and gross strings come from propertyNetFigure and propertyLordoFigure. The
            // color check below works only while the net helper returns exactly "da completare"
            // for an incomplete net.
            val net = propertyNetFigure(p.totals)
            // An incomplete net figure is highlighted with the pending status color.
            Figure(
                "Netto",
                net,
                if (net == "da completare") GestColor.statusPending else colors.ink,
                Modifier.weight(1f),
            )
            Figure("Lordo", propertyLordoFigure(p.totals), colors.ink, Modifier.weight(1f))
            // The three figures share the width equally through weight(1f), whatever the length of
            // each value.
            Figure("Prenotazioni", p.totals.bookings.toString(), colors.ink, Modifier.weight(1f))
        }

        // The channel names are joined with a middle dot. A property with no channels gets no line
        // at all.
        if (p.byChannel.isNotEmpty()) {
            Text(
                p.byChannel.joinToString(" · ") { accountingChannelName(it.channel) },
                color = colors.textSecondary,
                style = GestType.caption,
            )
        }
    }
}

@Composable
private fun Figure(label: String, value: String, color: Color, modifier: Modifier) {
    Column(modifier = modifier) {
        Text(label, style = GestType.micro, color = GestTheme.colors.textSecondary)
        // Value shrinks down to 70% of the headline size when it does not fit
        GestFitText(
            value,
            GestType.headline,
            color,
            minScale = 0.7f,
        )
    }
}

/**
 * Shows the state's message with a tappable retry text. The retry calls load without arguments,
 * the same call both screens use.
 */
@Composable
private fun ErrorBox(message: String, onRetry: () -> Unit) {
    val c = GestTheme.colors
    Card {
        Text(message, style = GestType.footnote, color = c.textSecondary)
        Text(
            "Riprova",
            style = GestType.bodySemibold,
            color = c.ink,
            modifier = Modifier.clickable(onClick = onRetry).testTag("accounting-retry"),
        )
    }
}

// Accounting page for a single property: back bar, period picker, summary,
// channel performance, bookings and the settings sheet, switching between
// loaded, error and loading states.
@Composable
private fun AccountingPropertyScreen(
    propertyId: String,
    title: String,
    initialPeriod: AccountingPeriod,
    onBack: () -> Unit,
) {
    // The key includes the property id, so reopening the same property gets back the same view
    // model while its store is alive. The two-argument constructor tells this view model which
    // property it covers.
    val vm: AccountingViewModel = viewModel(key = "accounting-$propertyId") {
        AccountingViewModel(GestAppGraph.api, propertyId)
    }
    // Reopening a property is a new composition, so start runs again on the kept view model with
    // the list's current period.
    LaunchedEffect(Unit) { vm.start(initialPeriod) }
    // Lives in this screen, not in the sheet, so the sheet can close itself through its onClose
    // callback.
    var settingsOpen by remember { mutableStateOf(false) }
    val c = GestTheme.colors

    Column(Modifier.fillMaxSize().background(c.background).statusBarsPadding()) {
        GestBackBar(onBack = onBack, title = title)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(GestSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.xl),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.xs)) {
                GestKickerLabel("Contabilità")
                Text(title, color = c.textPrimary, maxLines = 2, style = GestType.title2)
            }

            PeriodPicker(vm.period, { vm.load(it) })

            when (val st = vm.state) {
                is AccountingState.Loaded -> {
                    // An empty property list stops drawing the Loaded branch here. The summary,
                    // bookings and settings sheet are then all left out for this composition.
                    val p = st.data.properties.firstOrNull() ?: return@Column
                    // For a single property, the summary title is only the period label, without
                    // the all-properties prefix.
                    SummaryCard(st.period.label(), p.totals)

                    // Modifica impostazioni
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(GestRadius.lg))
                            .background(c.navy)
                            .clickable { settingsOpen = true }
                            .padding(vertical = GestSpacing.md)
                            .testTag("accounting-edit-settings"),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Outlined.Tune, null, Modifier.size(16.dp), tint = Color.White)
                        Text("  Condizioni della struttura e dei canali", color = Color.White, style = GestType.calloutSemibold)
                    }

                    // performance and rows may be null. orEmpty treats null the same as an empty
                    // list, so the section and its heading are left out.
                    val performance = p.performance.orEmpty()
                    if (performance.isNotEmpty()) {
                        GestKickerLabel("Rendimento per canale")
                        Card { ChannelPerformanceList(performance, p.best) }
                    }
                    if (p.byChannel.isNotEmpty()) {
                        GestKickerLabel("Per canale")
                        // One line per channel, with its gross and net formatted by the same
                        // helpers as the property row.
                        Card { p.byChannel.forEach { Text("${accountingChannelName(it.channel)} · Lordo ${propertyLordoFigure(it.totals)} · Netto ${propertyNetFigure(it.totals)}", color = c.ink) } }
                    }

                    val rows = p.rows.orEmpty()
                    if (rows.isNotEmpty()) {
                        GestKickerLabel("Prenotazioni")
                        Card {
                            // The divider is drawn only before the second and later rows, so the
                            // card never starts or ends with one.
                            rows.forEachIndexed { i, r ->
                                if (i > 0) GestDivider()
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                        // A booking without a guest name falls back to the generic
                                        // label "Ospite".
                                        Text(r.guestName ?: "Ospite", color = c.ink, style = GestType.bodySemibold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                                        Text(
                                            "${accountingChannelName(r.channel)} · ${r.dateStart} → ${r.dateEnd} · ${r.nights} notti",
                                            color = c.textSecondary, style = GestType.caption,
                                        )
                                        // Lists the missing conditions of this booking, comma
                                        // separated. The line appears only when at least one item
                                        // is missing.
                                        if (r.missing.isNotEmpty()) {
                                            Text("Manca: ${r.missing.joinToString(", ")}", color = GestColor.statusPending, style = GestType.micro)
                                        }
                                    }
                                    Column(Modifier.padding(start = GestSpacing.md), horizontalAlignment = Alignment.End) {
                                        // A null gross shows a dash. Otherwise the amount goes
                                        // through formatPrice.
                                        Text(r.lordo?.let(::formatPrice) ?: "—", color = c.textSecondary, style = GestType.caption)
                                        // A null net keeps the "netto" prefix with a dash and
                                        // drops to the tertiary color. This keeps the column the
                                        // same shape for every booking.
                                        Text(
                                            r.net?.let { "netto ${formatPrice(it)}" } ?: "netto —",
                                            color = if (r.net != null) c.ink else c.textTertiary,
                                            style = GestType.captionSemibold,
                                        )
                                        // The tag appears only for bookings whose commission is
                                        // flagged as coming from the channel.
                                        if (r.commissionFromChannel) {
                                            Text("commissione reale", color = GestColor.statusConfirmed, style = GestType.micro)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The sheet exists only while the state is Loaded and has a property. If
                    // either stops holding, the sheet leaves composition and its remembered forms
                    // are dropped.
                    if (settingsOpen) SettingsSheet(vm, p) { settingsOpen = false }
                }
                is AccountingState.Error -> ErrorBox(st.message) { vm.load() }
                // Same fixed-height loading box as the list, for the same reason: the parent
                // scrolls vertically.
                AccountingState.Loading -> Box(Modifier.fillMaxWidth().height(200.dp)) {
                    GestLoadingView(message = "Calcolo dei conti…")
                }
            }
        }
    }
}

@Composable
private fun PerfFig(
    label: String,
    value: String,
    detail: String?,
    flag: Boolean,
    modifier: Modifier,
) {
    // The value gets the headline style and may shrink to 60% to fit. An optional detail line
    // below turns the pending color when flag is true.
    val colors = GestTheme.colors
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(1.dp)) {
        Text(
            text = label,
            style = GestType.micro,
            color = colors.textSecondary,
            maxLines = 2,
        )
        GestFitText(text = value, style = GestType.headline, color = colors.ink, minScale = 0.6f)
        if (detail != null) {
            Text(
                text = detail,
                style = GestType.micro,
                color = if (flag) GestColor.statusPending else colors.textTertiary,
                maxLines = 2,
            )
        }
    }
}

/**
 * Le impostazioni in un foglio: la struttura, poi un blocco per canale.
 */
@Composable
private fun SettingsSheet(
    model: AccountingViewModel,
    dto: AccountingPropertyDTO,
    onClose: () -> Unit,
) {
    // remember has no key, so both forms are built once from dto when the sheet opens. A later dto
    // from a reload does not reset the edits while the sheet stays open.
    val costsForm = remember { mutableStateOf(CostsForm.from(dto.costs)) }
    val rulesForm = remember {
        // Rules are indexed by channel. If dto.rules had two entries for the same channel,
        // associate would keep the last one.
        mutableStateOf(dto.rules.associate { it.channel to RuleForm.from(it) })
    }
    // saving drives canSave and the spinner. error holds the text shown under the form, and null
    // means no error.
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val uiScope = rememberCoroutineScope()

    GestFormSheet(
        title = "Condizioni",
        saveLabel = "Salva",
        canSave = !saving.value,
        isSaving = saving.value,
        onDismiss = onClose,
        onSave = {
            saving.value = true
            uiScope.launch {
                saveSettingsSheet(
                    model = model, dto = dto, onClose = onClose, costsForm = costsForm,
                    rulesForm = rulesForm, error = error, saving = saving,
                )
            }
        },
        saveTestTag = "accounting-settings-save",
        subtitle = dto.title,
    ) {
        GestFormHeader("Struttura")
        GestFormSection { costsFormFields(costsForm) }
        GestFormFooter(
            "Un campo vuoto resta «da impostare»: il conto lo segnala invece di stimarlo. " +
                "Il costo di una pulizia registrata con un importo vince su quello di struttura.",
        )

        // Every channel in settingsChannels gets a header and a section, whether or not dto.rules
        // had a rule for it.
        for (channel in settingsChannels) {
            // Replaces this channel's rule in the map of all channel rules.
            fun set(updated: RuleForm) {
                // Builds a new map with this channel replaced and assigns it back. The state
                // changes identity, so the sheet recomposes with the edited value.
                rulesForm.value = rulesForm.value + (channel to updated)
            }
            // A channel with no stored rule is edited from a default RuleForm(). That form enters
            // the map only on its first edit.
            val form = rulesForm.value[channel] ?: RuleForm()
            GestFormHeader(accountingChannelName(channel))
            GestFormSection { ruleFormFields(form) { set(it) } }
        }

        // The error from the last failed save stays visible until a later save replaces it with a
        // new error or closes the sheet.
        error.value?.let { GestFormError(it) }
    }
}

/**
 * Saves the sheet's costs and rules; on success the sheet closes, otherwise the error stays
 * under the form.
 */
private suspend fun saveSettingsSheet(
    model: AccountingViewModel,
    dto: AccountingPropertyDTO,
    onClose: () -> Unit,
    costsForm: MutableState<CostsForm>,
    rulesForm: MutableState<Map<String, RuleForm>>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    // The body carries the property id, the costs converted from the form, and the rules chosen by
    // rulesToSave, which is given both the edited map and the rules originally loaded.
    val body = AccountingSettingsBody(dto.propertyId, costsForm.value.toCosts(), rulesToSave(rulesForm.value, dto.rules))
    // The string that saveSettings returns becomes the sheet's error. A null result means success.
    error.value = model.saveSettings(body)
    // saving is reset before onClose, so on a failure the Salva button is enabled again while the
    // message stays shown.
    saving.value = false
    if (error.value == null) onClose()
}

/** One channel's rule: each edit hands a changed copy of [form] to [onChange]. */
@Composable
private fun ColumnScope.ruleFormFields(form: RuleForm, onChange: (RuleForm) -> Unit) {
    // Each edit copies the current form with one field changed and hands the copy to onChange. The
    // caller stores it, and the next recomposition passes it back as form.
    NumberRow("Commissione", form.commission, "%", { onChange(form.copy(commission = it)) })
    GestFormDivider()
    // form.vat must match one of the keys in vatOptions, because first throws
    // NoSuchElementException when nothing matches.
    GestFormPickerRow(
        label = "IVA sulla commissione",
        value = vatOptions.first { it.first == form.vat }.second,
        options = vatOptions,
        testTag = "accounting-rule-vat",
        onSelect = { onChange(form.copy(vat = it)) },
    )
    GestFormDivider()
    NumberRow("Ritenuta", form.withholding, "%", { onChange(form.copy(withholding = it)) })
    GestFormDivider()
    GestFormPickerRow(
        label = "Tassa di soggiorno incassata da",
        value = collectedOptions.first { it.first == form.collectedBy }.second,
        options = collectedOptions,
        testTag = "accounting-rule-collected-by",
        onSelect = { onChange(form.copy(collectedBy = it)) },
    )
}

// Labelled decimal input: label on the left, right-aligned field, unit caption on the right.
@Composable
internal fun NumberRow(
    label: String,
    value: String,
    suffix: String,
    onChange: (String) -> Unit,
) {
    val c = GestTheme.colors
    Row(modifier = Modifier.padding(start = GestSpacing.lg, end = GestSpacing.lg), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = c.textPrimary, style = GestType.body, modifier = Modifier.weight(1f))
        Box(modifier = Modifier.width(110.dp)) {
            // The field keeps the caller's text as is and reports every change through onChange.
            // The decimal keyboard only shapes the input, it does not check it. The tag is built
            // from the label, for example "accounting-field-Commissione".
            GestFormField(value, onChange, "—", "accounting-field-$label", KeyboardOptions(keyboardType = KeyboardType.Decimal),
                textAlign = TextAlign.End)
        }
        Text(suffix, color = c.textSecondary, style = GestType.caption)
    }
}

// Read/write accessors for a boolean state held by AccountingPropertyScreen
private fun readPropertyScreenFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writePropertyScreenFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun ChannelPerformanceList(list: List<ChannelPerformanceDTO>, dto: BestChannelDTO?) {
    val colors = GestTheme.colors
    // withIndex lets each channel after the first be preceded by a divider, the same pattern as
    // the bookings list.
    for ((index, perf) in list.withIndex()) {
        if (index > 0) {
            GestDivider()
        }
        Column(
            modifier = Modifier.padding(vertical = GestSpacing.md),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.sm)
        ) {
            // Riga 1: canale, badge del migliore, notti e quota notti
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm)
            ) {
                // The dot uses the channel's color, and the proportional bar below uses the same
                // color.
                Box(Modifier.size(10.dp).background(accountingChannelColor(perf.channel), CircleShape))
                Text(accountingChannelName(perf.channel), style = GestType.bodySemibold, color = colors.ink)
                // The badge marks only the channel whose name matches the best channel. A null
                // best channel shows no badge.
                if (dto != null && dto.channel == perf.channel) {
                    // Any value of by other than "netto" is shown as "lordo".
                    val mode = if (dto.by == "netto") "netto" else "lordo"
                    Text(
                        "rende di più ($mode)",
                        style = GestType.micro, color = Color.White,
                        modifier = Modifier.background(GestColor.statusConfirmed, CircleShape).padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
                // The weighted empty box pushes the nights text to the right edge of the row.
                Box(Modifier.weight(1f))
                Text("${perf.nights} notti · ${percentOf(perf.nightsShare)}%", style = GestType.captionSemibold, color = colors.ink)
            }

            // Riga 2: barra proporzionale alle notti
            BoxWithConstraints(modifier = Modifier.fillMaxWidth().height(5.dp).background(colors.border, CircleShape)) {
                // nightsShare is a fraction of the full width. For example, 0.35 fills 35% of the
                // bar. The clamp keeps values below 0 or above 1 inside the track, so 1.2 fills
                // the whole bar.
                Box(Modifier.fillMaxWidth(perf.nightsShare.toFloat().coerceIn(0f, 1f)).height(5.dp).background(accountingChannelColor(perf.channel), CircleShape))
            }

            // Riga 3: i numeri intermedi di questo canale
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
            ) {
                // The average stay note appears only when avgStay is present. This figure is never
                // flagged.
                PerfFig("Prenotazioni", "${perf.bookings}", perf.avgStay?.let(::avgStayNote), false, Modifier.weight(1f))
                // The detail shows how many bookings had a price. It is flagged when fewer than
                // three did. For example, 2 priced out of 5 shows "su 2 di 5" in the pending
                // color.
                PerfFig(
                    "Prezzo medio a notte", perf.adr?.let(::formatPrice) ?: "—",
                    if (perf.priced == 0) "nessuna con prezzo" else "su ${perf.priced} di ${perf.bookings}",
                    perf.priced < 3, Modifier.weight(1f),
                )
                // It is flagged when fewer than three bookings have complete conditions. Zero
                // complete bookings shows "condizioni da impostare" instead of a count.
                PerfFig(
                    "Netto a notte", perf.netPerNight?.let(::formatPrice) ?: "—",
                    if (perf.complete == 0) "condizioni da impostare" else "su ${perf.complete}",
                    perf.complete < 3, Modifier.weight(1f),
                )
                // A null cancelRate shows no detail and counts as 0, so it is not flagged. A rate
                // of 0.3 is at or above 0.25 and is flagged.
                PerfFig(
                    "Cancellate", "${perf.cancelled}", perf.cancelRate?.let { "${percentOf(it)}%" },
                    (perf.cancelRate ?: 0.0) >= 0.25, Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
private fun SummaryCard(title: String, dto: AccountingTotalsDTO) {
    val c = GestTheme.colors
    Card {
        GestFitText(
            text = title.uppercase(),
            style = GestType.kicker.copy(letterSpacing = 1.2.sp),
            color = c.signatureText,
            minScale = 0.7f,
        )
        // With no complete bookings, the breakdown is replaced by one sentence: no bookings at
        // all, or bookings whose net cannot be computed yet.
        if (dto.complete == 0) {
            Text(
                text = if (dto.bookings == 0) "Nessuna prenotazione nel periodo." else "Netto da completare",
                style = GestType.title3,
                color = c.ink,
            )
        } else {
            // Only complete bookings are counted in this gross line, which matches the gross that
            // the deductions below are taken from.
            Line("Lordo · ${dto.complete} prenotazioni", dto.lordo, semibold = true)
            // Deductions are negated before formatting, so each one appears as a negative amount
            // under the positive gross.
            Line("Commissioni canali", -dto.commission)
            Line("IVA sulle commissioni", -dto.commissionVat)
            Line("Gestione", -dto.management)
            Line("Pulizie", -dto.cleaning)
            // Costi fissi: riga mostrata solo quando il valore è presente.
            dto.fixedCosts?.let { Line("Costi fissi", -it) }
            GestDivider()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Netto proprietari", style = GestType.headline, color = c.ink, modifier = Modifier.weight(1f))
                // A null net replaces the amount with a pending note about fixed costs. A non-null
                // net is shown larger than the other lines.
                dto.net?.let {
                    Text(
                        text = formatPrice(it),
                        style = GestType.title1.copy(fontSize = 24.sp, fontWeight = FontWeight.Medium),
                        color = c.ink,
                    )
                } ?: Text(
                    text = "costi fissi da impostare",
                    style = GestType.footnote,
                    color = GestColor.statusPending,
                )
            }
            GestDivider()
            // These two lines come after the net and are muted, shown for information beside it.
            Line("Ritenute trattenute dai canali (acconto imposte)", dto.withholding, muted = true)
            Line("Incassato dai canali", dto.received, muted = true)
        }
        // Tassa di soggiorno: voce informativa, fuori dal netto.
        if (dto.cityTaxToRemit > 0 || dto.cityTaxByChannel > 0) {
            Line("Tassa di soggiorno da versare al Comune", dto.cityTaxToRemit, muted = true)
            Line("Tassa di soggiorno versata dai canali", dto.cityTaxByChannel, muted = true)
        }
        // Called for every summary, including the empty-period case. MissingBox decides on its own
        // whether it is drawn.
        MissingBox(dto)
    }
}

@Composable
private fun Line(text: String, amount: Double, semibold: Boolean = false, muted: Boolean = false) {
    val c = GestTheme.colors
    // The amount uses ink and the label uses textPrimary unless the line is muted. A muted line
    // uses textSecondary for both.
    val color = if (muted) c.textSecondary else c.ink
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = text,
            style = if (semibold) GestType.bodySemibold else GestType.body,
            color = if (muted) c.textSecondary else c.textPrimary,
            modifier = Modifier.weight(1f),
        )
        // "tnum" asks for tabular figures, so digits take equal widths and the amounts line up
        // across the stacked rows.
        Text(
            text = formatPrice(amount),
            style = (if (semibold) GestType.bodySemibold else GestType.body)
                .copy(fontFeatureSettings = "tnum"),
            color = color,
        )
    }
}
