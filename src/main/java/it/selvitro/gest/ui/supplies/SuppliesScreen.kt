/*
 * Builds the supplies screen: a filterable, refreshable list of stock items with per-row quantity
 * steppers, a long-press delete flow behind a confirmation dialog, and a bottom sheet for creating
 * new items. SuppliesScreen owns the UI-only state (current filter, sheet visibility, item pending
 * deletion) and routes every data change through SuppliesViewModel, which supplies the list state,
 * refresh flags and error messages the layout reads back. Rows report quantity deltas and delete
 * requests upward as callbacks instead of calling the view model directly. The create sheet reads
 * its inputs as strings and only builds a request once the quantity parses.
 */
package it.selvitro.gest.ui.supplies

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.combinedClickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Numbers
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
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
import it.selvitro.gest.data.model.CreateSupplyBody
import it.selvitro.gest.data.model.SupplyItemDTO
import it.selvitro.gest.ui.components.GestAddFab
import it.selvitro.gest.ui.components.GestFormError
import it.selvitro.gest.ui.components.GestFormField
import it.selvitro.gest.ui.components.GestFormFooter
import it.selvitro.gest.ui.components.GestFormHeader
import it.selvitro.gest.ui.components.GestFormSection
import it.selvitro.gest.ui.components.GestFormSheet
import it.selvitro.gest.ui.components.GestMenuPage
import it.selvitro.gest.ui.components.GestRowCard
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import kotlinx.coroutines.launch

@Composable
fun SuppliesScreen(onBack: () -> Unit) {
    // The fixed key together with the factory means one SuppliesViewModel per owner is reused
    // across recompositions and configuration changes, built on the shared GestAppGraph.api
    // instance.
    val vm: SuppliesViewModel = viewModel(
        key = "supplies",
        factory = viewModelFactory { initializer { SuppliesViewModel(GestAppGraph.api) } },
    )
    // The filter is kept as a MutableState, not only as a delegated value, so the pills and the
    // empty-state item can receive the state object itself and change the filter.
    val filterState = rememberSaveable { mutableStateOf("prodotti") }
    val filter by filterState
    var showCreate by rememberSaveable { mutableStateOf(false) }
    // Held with remember rather than rememberSaveable, so a pending confirmation does not survive
    // activity recreation, unlike the filter and the sheet flag.
    var pendingDeletion by remember { mutableStateOf<SupplyItemDTO?>(null) }
    // Keyed on Unit, so start runs once each time this screen enters composition and not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.start() }

    GestMenuPage(
        state = vm.state,
        title = { Text("Scorte") },
        onBack = onBack,
        errorMessage = "Impossibile caricare le scorte",
        onRetry = vm::load,
        isRefreshing = vm.isRefreshing,
        onRefresh = vm::refresh,
        floatingActionButton = {
            GestAddFab(
                contentDescription = "Nuova voce di scorta",
                testTag = "supplies-create-fab",
                onClick = { showCreate = true },
            )
        },
        bottomPadding = 140.dp,
    ) {
        // An action error is shown as the first list item, above the category pills, while the
        // rest of the list stays visible.
        vm.actionErrorMessage?.let { error ->
            item { SuppliesRefreshErrorItem(error, vm) }
        }
        item { CategoryPillsItem(filterState) }

        // The list is recomputed from the view model on each recomposition for the current filter,
        // so switching pills immediately swaps the rows.
        val items = vm.items(filter)
        if (items.isEmpty()) {
            item { EmptySuppliesItem(filterState) }
        } else {
            // Item ids serve as lazy-list keys, so they must be unique within one filtered list,
            // or the list fails at runtime.
            items(items, key = { it.id }) { item ->
                SupplyRow(
                    dto = item,
                    onAdjust = { delta -> vm.adjustQuantity(item, delta) },
                    onDelete = { pendingDeletion = item },
                )
            }
        }
    }

    // The sheet is composed only while the flag is true, so all of its form state is discarded on
    // close and starts fresh on the next open.
    if (showCreate) {
        CreateSupplySheet(vm, filter) { showCreate = false }
    }

    pendingDeletion?.let { item ->
        val colors = GestTheme.colors
        // The dialog exists only while an item is pending, so clearing pendingDeletion both closes
        // it and drops the reference to the item.
        AlertDialog(
            onDismissRequest = { pendingDeletion = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingDeletion = null
                        vm.deleteItem(item)
                    },
                    modifier = Modifier.testTag("supplies-delete-confirm"),
                ) { Text("Elimina") }
            },
            dismissButton = {
                TextButton(onClick = { pendingDeletion = null }) {
                    Text("Annulla", color = colors.textSecondary)
                }
            },
            title = { Text("Eliminare la voce?") },
        )
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SupplyRow(
    dto: SupplyItemDTO,
    onAdjust: (Double) -> Unit,
    onDelete: () -> Unit,
) {
    val colors = GestTheme.colors
    // These values are derived once and shared between the visible text and the accessibility
    // description, so the two cannot disagree.
    val low = isLowStock(dto)
    val quantityLabel = supplyQuantityLabel(dto.quantity)
    // A blank or whitespace-only unit becomes null, so neither the label nor the description gets
    // a stray trailing space.
    val unit = dto.unit?.trim()?.takeIf { it.isNotEmpty() }
    var menu by remember { mutableStateOf(false) }

    Box {
        // A plain tap does nothing; a long press opens the row menu.
        GestRowCard(
            Modifier
                .combinedClickable(
                    onClick = {},
                    onLongClick = { menu = true },
                )
                .semantics {
                    // For example, a low-stock item named Farina with quantity label 2 and unit kg
                    // reads as "Farina, 2 kg, sotto scorta".
                    contentDescription = buildString {
                        append(dto.name)
                        append(", ")
                        append(quantityLabel)
                        unit?.let { append(" ").append(it) }
                        if (low) append(", sotto scorta")
                    }
                }
                .testTag("supply-row-${dto.id}"),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        dto.name,
                        style = GestType.headline,
                        color = colors.ink,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The secondary line is optional; when supplySecondaryLine returns null, no
                    // caption row takes up space.
                    supplySecondaryLine(dto)?.let { metadata ->
                        Text(metadata, style = GestType.caption, color = colors.textSecondary)
                    }
                    if (low) {
                        Text(
                            "SOTTO SCORTA",
                            style = GestType.micro.copy(letterSpacing = .6.sp),
                            color = GestColor.statusCancelled,
                            modifier = Modifier
                                .padding(top = 2.dp)
                                .background(GestColor.statusCancelled.copy(.12f), CircleShape)
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                        )
                    }
                }
                Row(
                    modifier = Modifier.padding(start = GestSpacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
                ) {
                    // Decrement is disabled at zero or below, so the stepper never asks for a
                    // negative quantity; increment has no upper bound.
                    StepButton(
                        icon = Icons.Outlined.Remove,
                        description = "Diminuisci ${dto.name}",
                        enabled = dto.quantity > 0.0,
                        tag = "supply-minus-${dto.id}",
                        onClick = { onAdjust(-1.0) },
                    )
                    // A minimum width keeps both step buttons from shifting when the label changes
                    // length, for example from 9 to 10.
                    Text(
                        quantityLabel,
                        style = GestType.title2.copy(fontSize = 19.sp),
                        color = if (low) GestColor.statusCancelled else colors.ink,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.widthIn(min = 34.dp).testTag("supply-qty-${dto.id}"),
                    )
                    StepButton(
                        icon = Icons.Outlined.Add,
                        description = "Aumenta ${dto.name}",
                        enabled = true,
                        tag = "supply-plus-${dto.id}",
                        onClick = { onAdjust(1.0) },
                    )
                }
            }
        }
        // The menu is a sibling of the card inside the same Box, so it opens anchored to this row;
        // onDelete only asks the screen to confirm and deletes nothing itself.
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            DropdownMenuItem(
                text = { Text("Elimina") },
                onClick = {
                    menu = false
                    onDelete()
                },
                leadingIcon = { Icon(Icons.Outlined.Delete, null) },
            )
        }
    }
}

/**
 * A disabled button keeps its content description and test tag but gets no click handler and is
 * drawn at 35% opacity.
 */
@Composable
private fun StepButton(
    icon: ImageVector,
    description: String,
    enabled: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    val colors = GestTheme.colors
    Box(
        Modifier
            .size(32.dp)
            .alpha(if (enabled) 1f else .35f)
            .background(GestColor.navyDepth, CircleShape)
            .then(
                if (enabled) Modifier.combinedClickableCompat(onClick) else Modifier,
            )
            .semantics { contentDescription = description }
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no description of its own because the enclosing Box already carries the
        // semantic label.
        Icon(icon, null, Modifier.size(13.dp), tint = colors.signature)
    }
}

/**
 * This wraps the experimental combinedClickable so that the opt-in stays in one place and
 * StepButton can add the click conditionally through then.
 */
@OptIn(ExperimentalFoundationApi::class)
private fun Modifier.combinedClickableCompat(onClick: () -> Unit): Modifier =
    combinedClickable(onClick = onClick)

@Composable
private fun CreateSupplySheet(
    vm: SuppliesViewModel,
    initialCategory: String,
    onDismiss: () -> Unit,
) {
    var name by remember { mutableStateOf("") }
    // The category is prefilled with the filter active when the sheet opened, so a new item lands
    // in the list the user is looking at.
    var category by remember { mutableStateOf(initialCategory) }
    var quantity by remember { mutableStateOf("1") }
    var unit by remember { mutableStateOf("") }
    var minimum by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // This clears any create error left from an earlier attempt so a freshly opened sheet does not
    // start with an error message.
    LaunchedEffect(Unit) {
        vm.clearCreateError()
    }

    // canSave combines the submitting flag with the form strings, which also blocks a second tap
    // while a request is in flight.
    GestFormSheet(
        title = "Nuova voce",
        saveLabel = "Crea",
        canSave = supplyCanSubmit(submitting, name, quantity, minimum),
        isSaving = submitting,
        onDismiss = onDismiss,
        onSave = {
            val parsedQuantity = supplyParseQuantity(quantity) ?: return@GestFormSheet
            submitting = true
            scope.launch {
                // An unparseable or empty minimum becomes null, and a blank unit becomes null, so
                // the request carries absent values instead of empty strings or zero.
                val created = vm.createItem(CreateSupplyBody(
                    name,
                    category,
                    parsedQuantity,
                    unit.ifBlank { null },
                    supplyParseQuantity(minimum),
                ))
                // The flag is reset whether or not creation succeeded, so after a failure the user
                // can edit the fields and try again.
                submitting = false
                // The sheet closes only on success; on failure it stays open and shows
                // createErrorMessage below the footer.
                if (created) {
                    onDismiss()
                }
            }
        },
        saveTestTag = "supplies-create-submit",
        subtitle = "Scorte",
    ) {
        GestFormHeader("Voce", Icons.Outlined.Sell)
        GestFormSection {
            Column {
                GestFormField(name, { name = it }, placeholder = "Nome")
                GestFormField(category, { category = it }, "Categoria")
            }
        }
        GestFormHeader("Quantità", Icons.Outlined.Numbers)
        GestFormSection {
            Column {
                GestFormField(quantity, { quantity = it }, "Quantità")
                GestFormField(unit, { unit = it }, "Unità")
                GestFormField(minimum, { minimum = it }, "Soglia minima")
            }
        }
        // The footer text and its warning state come from the raw quantity and minimum strings, so
        // the hint updates as the user types.
        val (footer, footerWarn) = supplyFormFooter(quantity, minimum)
        GestFormFooter(
            footer,
            color = if (footerWarn) GestColor.statusCancelled else GestTheme.colors.textTertiary,
        )
        // This is read from the view model on every recomposition, so an error set after a failed
        // create appears without extra state here.
        vm.createErrorMessage?.let { error ->
            GestFormError(error)
        }
    }
}
