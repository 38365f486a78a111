/*
 * Renders the listing at one index of the list as a padded card. It turns the view model's
 * platform data for that listing into dots through channelDots and reports a tap with the
 * listing's id.
 */
package it.selvitro.gest.ui.listings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import it.selvitro.gest.data.model.PropertyDTO
import it.selvitro.gest.ui.theme.GestSpacing

/** Lazy-scope item that renders a single listing card. */
@Composable
internal fun LazyItemScope.ListingItemContent(
  items: List<PropertyDTO>,
  viewModel: PropertiesViewModel,
  onOpenListing: (String) -> Unit,
  index: Int,
) {
    // The index must fall within items, or this lookup throws.
    val dto = items[index]
    Box(
      modifier = Modifier
        .padding(horizontal = GestSpacing.xl)
        .padding(bottom = GestSpacing.lg),
      contentAlignment = Alignment.TopStart,
    ) {
      // The view model's platform data is keyed by this listing's id.
      val dots = channelDots(dto, platforms = viewModel.platforms[dto.id])
      ListingCard(
        dto = dto,
        platforms = dots,
        onClick = { onOpenListing(dto.id) },
      )
    }
}
