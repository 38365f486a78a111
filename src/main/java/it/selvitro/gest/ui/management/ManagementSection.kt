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

// Hero card at the top of the screen, with the month switcher, the property picker and the
// monthly totals.
@Composable
private fun Hero(vm: ManagementViewModel, dto: MonthlyStatementDTO?) {
    val c = GestTheme.colors
    // This flag lives only in this composition, so the menu starts closed again whenever Hero
    // re-enters composition.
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
        // The test tag lets UI tests find the month switcher.
        Row(
            modifier = Modifier.testTag("management-month-switcher"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each arrow moves the month by one step, backward here and forward on the other side.
            GlassArrow(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Mese precedente") { vm.shiftMonth(-1) }
            // The weight makes the title take the space between the arrows, which keeps the arrows
            // at the row's edges.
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
                // The decorative icons carry no description because the pill's own semantics
                // already announces the selected property.
                Icon(Icons.Outlined.Home, contentDescription = null, modifier = Modifier.size(14.dp), tint = c.signature)
                Text(vm.selectedTitle, style = GestType.footnoteMedium, color = Color.White, maxLines = 1)
                Icon(Icons.Outlined.UnfoldMore, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.White.copy(alpha = 0.7f))
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                val options: List<Pair<String?, String>> =
                    buildList {
                        // The null id stands for "all properties", so this entry is present even
                        // when the property list is empty, and choosing it calls
                        // selectProperty(null).
                        add(null to "Tutte le strutture")
                        vm.properties.forEach { add(it.id to it.title) }
                    }
                // Every entry closes the menu on click, including the one that is already
                // selected.
                options.forEach { (id, title) ->
                    DropdownMenuItem(
                        text = { Text(title) },
                        onClick = {
                            menuOpen = false
                            vm.selectProperty(id)
                        },
                        trailingIcon = {
                            if (vm.selectedPropertyId == id) {
                                // The check mark goes on the entry whose id equals
                                // selectedPropertyId, so "Tutte le strutture" is checked while
                                // that id is null.
                                Icon(Icons.Outlined.Check, contentDescription = null)
                            }
                        })
                }
            }
        }
        // Hero total + booking/night chips
        dto?.let {
            // This block runs only for a non-null dto; until then the card shows just the month
            // switcher and the property picker.
            val (amount, label) = heroFigure(it.totals)
            GestFitText(text = amount, style = GestType.heroText, color = Color.White, minScale = 0.4f)
            Text(label, style = GestType.footnoteMedium, color = c.textOnNavyMuted, maxLines = 2)
            // With zero bookings the chips are hidden, and only the amount and its label remain.
            if (it.totals.bookings > 0) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    HeroChip(it.totals.bookings.toString(), bookingsWord(it.totals.bookings))
                    // Only exactly 1 gives "notte"; any other count, 0 included, gives "notti".
                    HeroChip(it.totals.nights.toString(), if (it.totals.nights == 1) "notte" else "notti")
                }
            }
        }
    }
}
