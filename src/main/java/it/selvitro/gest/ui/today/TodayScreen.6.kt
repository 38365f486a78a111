package it.selvitro.gest.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import it.selvitro.gest.data.model.BookingRowDTO
import it.selvitro.gest.data.model.StayOpsDTO
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

// Title + pastel count chip
@Composable
private fun SectionHeader(
  title: String,
  count: String,
  tint: Color,
) {
  Row(
    modifier = Modifier.fillMaxWidth(),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Weight 1f lets the title take the remaining width, pushing the count chip to the row's end.
    Text(
      modifier = Modifier.weight(1f),
      text = title,
      style = GestType.headline,
      color = GestTheme.colors.ink,
    )
    Text(
      modifier =
        Modifier
          .background(tint.copy(alpha = 0.12f), CircleShape)
          .padding(horizontal = 8.dp, vertical = 2.dp),
      text = count,
      style = GestType.captionSemibold,
      color = tint,
    )
  }
}

// Departures use the departures tint; every other kind uses the arrivals tint.
private fun sectionTint(kind: StayKind): Color =
  (if (kind == StayKind.Departure) HomeTodayTab.Departures else HomeTodayTab.Arrivals).tint

@Composable
private fun BookingSection(
  model: TodayViewModel,
  title: String,
  list: List<BookingRowDTO>,
  kind: StayKind,
  emptyText: String,
  onClick: (BookingRowDTO) -> Unit,
) {
  val tint = sectionTint(kind)
  Column(
    verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
  ) {
    SectionHeader(title = title, count = list.size.toString(), tint = tint)
    // The header still shows "0" while the empty text replaces the rows.
    if (list.isEmpty()) {
      Text(
        text = emptyText,
        style = GestType.footnote,
        color = GestTheme.colors.textTertiary,
      )
    }
    list.forEach { dto ->
      StayRowCard(model = model, dto = dto, kind = kind, tint = tint, onClick = { onClick(dto) })
    }
  }
}
/**
 * Null when no property matches the id or the match has no cover; the first matching id wins.
 */
fun TodayViewModel.cover(propertyId: String): String? = properties.firstOrNull { it.id == propertyId }?.coverImageUrl
/**
 * A missing ops entry yields a fresh default StayOpsDTO rather than null, so callers never need a
 * null check.
 */
fun TodayViewModel.opsOf(id: String): StayOpsDTO = autosave.ops[id] ?: StayOpsDTO()
/**
 * Saved ops and the channel record may each be null independently; stayGuestName gets both as-is.
 */
fun TodayViewModel.nameOf(b: BookingRowDTO): String = stayGuestName(b, autosave.ops[b.id], today?.channel?.get(b.id))
/**
 * guestCountry arrives as null when today is not loaded or the booking has no channel record;
 * flagEmoji receives that null.
 */
fun TodayViewModel.flagOf(id: String): String = flagEmoji(today?.channel?.get(id)?.guestCountry)
// adults: operator-entered ops first, then channel-imported, then the booking's guest count.
fun TodayViewModel.adultsOf(b: BookingRowDTO): Int? = autosave.ops[b.id]?.adults ?: today?.channel?.get(b.id)?.adults ?: b.guests
