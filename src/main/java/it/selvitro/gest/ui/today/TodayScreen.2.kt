/*
 * Private Compose pieces of the "today" screen that draw the state held in a TodayViewModel. Each
 * piece reads view-model fields directly, such as occupancy, rooms, actionBookingId and role
 * flags, and redraws when they change. Taps on bookings are passed up through callbacks, while
 * cleaning toggles call the view model directly. A row whose action is running shows a small
 * spinner beneath it, driven by the shared actionBookingId or by isRoomBusy.
 */
package it.selvitro.gest.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import it.selvitro.gest.data.model.BookingRowDTO
import it.selvitro.gest.ui.components.GestStatusView
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

@Composable
private fun TopBar(model: TodayViewModel, onBack: () -> Unit) {
    val c = GestTheme.colors
    Row(
        Modifier.fillMaxWidth().background(c.background)
            .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "‹ Indietro",
            style = GestType.caption.copy(fontWeight = FontWeight.SemiBold, color = c.textSecondary),
            modifier = Modifier.clickable { onBack() },
        )
        // The two equal-weight spacers split the free width, so the title column sits midway
        // between the back link and the end of the row.
        Spacer(Modifier.weight(1f))
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(headerToday(), style = GestType.body.copy(fontWeight = FontWeight.Bold, color = c.textPrimary))
            // Occupancy is nullable, so the count line is omitted until it is available. With
            // occupied 5 and total 8 it reads "5 su 8 occupate".
            model.occupancy?.let {
                Text("${it.occupied} su ${it.total} occupate",
                    style = GestType.tiny.copy(color = c.textTertiary))
            }
        }
        Spacer(Modifier.weight(1f))
        Spacer(Modifier.width(1.dp))
    }
}

@Composable
private fun BookingSection(
    model: TodayViewModel, title: String, list: List<BookingRowDTO>, kind: StayKind,
    emptyText: String, onItemClick: (BookingRowDTO) -> Unit,
) {
    val c = GestTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
        SectionHeader(title, countLabel = null)
        // The placeholder needs both an empty list and a non-empty emptyText. An empty list with
        // an empty emptyText shows only the header, because forEach draws nothing.
        if (list.isEmpty() && emptyText.isNotEmpty()) {
            Text(emptyText, style = GestType.caption.copy(color = c.textTertiary), modifier = Modifier.padding(horizontal = 4.dp))
        } else {
            list.forEach { item ->
                StayRow(item, kind) { onItemClick(item) }
                // Only the row whose id equals actionBookingId gets a spinner beneath it. When no
                // id matches, no spinner appears.
                Busy(model.actionBookingId == item.id)
            }
        }
    }
}

@Composable
private fun InHouseSection(model: TodayViewModel, list: List<BookingRowDTO>, onItemClick: (BookingRowDTO) -> Unit) {
    val c = GestTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
        SectionHeader("In casa ora", countLabel = null)
        // Unlike BookingSection, this section always shows its placeholder text when the list is
        // empty.
        if (list.isEmpty()) {
            Text("Nessuno ospite in casa", style = GestType.caption.copy(color = c.textTertiary), modifier = Modifier.padding(horizontal = 4.dp))
        } else {
            list.forEach { item ->
                StayRow(item, StayKind.InHouse) { onItemClick(item) }
                Busy(model.actionBookingId == item.id)
            }
        }
    }
}

@Composable
private fun CleaningSection(model: TodayViewModel) {
    val c = GestTheme.colors
    // The whole section, header included, stays hidden until the role is resolved and cleaning is
    // allowed.
    if (!model.roleResolved || !model.canCleaning) return
    val rooms = model.rooms
    Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
        // With no rooms the count label is null rather than 0. With three rooms it is 3.
        SectionHeader("Pulizie", countLabel = rooms.size.takeIf { it > 0 })
        // Loading is checked first, so the spinner replaces the list even when rooms already holds
        // entries.
        when {
            model.roomsLoading -> Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(20.dp), color = c.textSecondary, strokeWidth = 2.dp)
            }
            rooms.isEmpty() -> GestStatusView(Icons.Outlined.AutoAwesome, "Nessuna stanza da pulire oggi", null)
            else -> Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Busy state is looked up per houseId, and a tap goes straight to onToggleClean on
                // the view model.
                rooms.forEach { r ->
                    CleaningRow(r, model.isRoomBusy(r.houseId)) { model.onToggleClean(r) }
                }
            }
        }
    }
}

@Composable
private fun Busy(show: Boolean) {
    // When show is false, nothing is emitted and no space is taken.
    if (!show) return
    val c = GestTheme.colors
    Box(
        Modifier.fillMaxWidth().padding(GestSpacing.lg),
        contentAlignment = Alignment.Center,
    ) { CircularProgressIndicator(Modifier.size(20.dp), color = c.textSecondary, strokeWidth = 2.dp) }
}

@Preview(name = "Lista giorno", showBackground = true, backgroundColor = 0xFFFAFAFA)
@Composable
private fun TodayPreview() {
    // The preview builds a default TodayViewModel and passes empty lambdas for both callbacks.
    GestTheme { TodayList(TodayViewModel(), {}, {}) }
}
