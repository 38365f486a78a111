package it.selvitro.gest.ui.today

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.gest.data.model.BookingRowDTO
import it.selvitro.gest.ui.components.GestDivider
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

// The in-house section: lists the bookings currently in house in one card,
// each row opening the booking through onClick.
@Composable
private fun InHouseSection(
    model: TodayViewModel,
    list: List<BookingRowDTO>,
    onClick: (BookingRowDTO) -> Unit,
) {
    val colors = GestTheme.colors
    val tint = HomeTodayTab.InHouse.tint
    val shape = RoundedCornerShape(14.dp)
    Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
        SectionHeader("In casa", list.size.toString(), tint)
        // Clip comes before background so the card fill follows the rounded corners; the border
        // reuses the same shape.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(colors.card)
                .border(GestBorder.hairline, colors.border, shape),
        ) {
            // An empty list still draws the header with count "0" and an empty bordered card.
            list.forEachIndexed { i, dto ->
                if (i > 0) GestDivider()
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onClick(dto) }
                        .testTag("today-row-${dto.id}")
                        .padding(horizontal = GestSpacing.md, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
                ) {
                    // The fixed 44×34 box clips the thumbnail to rounded corners at one size for
                    // every row.
                    Box(Modifier.size(44.dp, 34.dp).clip(RoundedCornerShape(6.dp))) {
                        PropertyThumb(cover(model, dto.propertyId))
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(
                                nameOf(model, dto),
                                color = colors.ink,
                                style = GestType.bodySemibold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f, false),
                            )
                            // The flag is shown only when flagOf returns non-null.
                            flagOf(model, dto.id)?.let { Text(it, fontSize = 12.sp) }
                        }
                        Text(dto.propertyTitle, color = colors.textSecondary, style = GestType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // Without stored ops the stay counts as checked in.
                    val chk = model.autosave.ops[dto.id]?.checkedIn ?: true
                    Icon(
                        if (chk) Icons.Outlined.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
                        null,
                        tint = tint,
                    )
                }
            }
        }
    }
}
