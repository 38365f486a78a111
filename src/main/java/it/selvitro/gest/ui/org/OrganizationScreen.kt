/*
 * Shows the organization page, with a list of properties that can be linked. A view model built
 * from the shared API is started once, and its state drives a menu page that offers
 * pull-to-refresh, retry, an optional link error caption and the property list. Tapping a property
 * card asks the model to link that property. While a link is in progress, every card is dimmed and
 * has no click handler, so no second link can be started from the list.
 */
package it.selvitro.gest.ui.org

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.ui.components.GestCard
import it.selvitro.gest.ui.components.GestIconChip
import it.selvitro.gest.ui.components.GestMenuPage
import it.selvitro.gest.ui.theme.GestAppSymbols
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

@Composable
fun OrganizationScreen(onBack: () -> Unit) {
    // The fixed key returns the same view model instance for this owner on later calls, and the
    // factory runs only when no instance exists yet.
    val model: OrganizationViewModel = viewModel(
        key = "organization",
        factory = viewModelFactory { initializer { OrganizationViewModel(GestAppGraph.api) } },
    )
    // Keyed on Unit, the effect calls start once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { model.start() }
    val colors = GestTheme.colors
    GestMenuPage(
        state = model.state,
        onBack = onBack,
        title = { Text("Organizzazione") },
        errorMessage = "Impossibile caricare l'organizzazione",
        onRetry = model::load,
        isRefreshing = model.isRefreshing,
        onRefresh = model::refresh,
        bottomPadding = GestSpacing.xxxl,
    ) {
        // This caption item is added only when the model holds a link error message; a null
        // message adds nothing.
        model.linkErrorMessage?.let { message ->
            item {
                Text(
                    text = message,
                    style = GestType.caption,
                    color = GestTheme.colors.accentBlue,
                )
            }
        }
        // The order of the checks matters: an empty list after a failed load shows the retry card,
        // and only an empty list after a successful load falls through to the empty state.
        if (model.linkable.isEmpty() && model.linkableLoadFailed) {
            item {
                GestCard {
                    Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
                        Text(
                            "Non è stato possibile caricare le proprietà linkable.",
                            style = GestType.body,
                            color = GestTheme.colors.textPrimary,
                        )
                        Button(onClick = model::refresh) { Text("Riprova") }
                    }
                }
            }
        } else if (model.linkable.isEmpty()) {
            item { OrganizationEmpty() }
        } else {
            item {
                Text(
                    "Proprietà disponibili",
                    style = GestType.kicker,
                    color = GestTheme.colors.textTertiary,
                )
            }
            for (linkable in model.linkable) {
                // Keying by id keeps each card's item identity tied to its property when the list
                // changes.
                item(key = linkable.id) {
                    // Passing null instead of a lambda turns the click off while linking, and the
                    // 0.5 alpha shows that state.
                    GestCard(
                        modifier = Modifier.then(
                            if (model.isLinking) Modifier.alpha(0.5f) else Modifier,
                        ),
                        onClick = if (model.isLinking) null else {
                            { model.link(linkable.id) }
                        },
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
                        ) {
                            GestIconChip(GestAppSymbols.properties)
                            // A property with no title shows its id as text instead.
                            Text(
                                linkable.title ?: linkable.id.toString(),
                                style = GestType.bodySemibold,
                                color = colors.textPrimary,
                                modifier = Modifier.weight(1f),
                            )
                            Icon(
                                GestAppSymbols.chevron,
                                contentDescription = null,
                                tint = colors.textTertiary,
                                modifier = Modifier.size(18.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}
