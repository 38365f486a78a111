package it.selvitro.gest.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import it.selvitro.gest.data.model.BookingRowDTO
import it.selvitro.gest.ui.components.GestDivider
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestPressable

// A divider and a tappable line showing the next booking's date, property and guest count.
@Composable
private fun NextArrival(dto: BookingRowDTO, onClick: () -> Unit) {
    val colors = GestTheme.colors
    Column {
        GestDivider()
        // The pressable modifier comes before the top padding, so the padded strip also responds
        // to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .gestPressable(onClick = onClick)
                .testTag("home-today-next")
                .padding(top = GestSpacing.md),
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .background(colors.background, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // Null descriptions make both icons decorative; the text carries the meaning for
                // screen readers.
                Icon(Icons.Outlined.CalendarToday, contentDescription = null, tint = colors.ink, modifier = Modifier.size(16.dp))
            }
            val text = buildAnnotatedString {
                // Three spans: the label in primary colour, the date emphasised, the details
                // muted.
                withStyle(SpanStyle(color = colors.textPrimary)) { append("Prossimo arrivo: ") }
                withStyle(SpanStyle(color = colors.ink, fontWeight = FontWeight.Medium)) {
                    append(whenLabel(dto.dateStart))
                }
                withStyle(SpanStyle(color = colors.textSecondary)) {
                    append(", ${dto.propertyTitle}")
                    // The guest count and its word appear only when guests is non-null; otherwise
                    // the line ends at the property title.
                    dto.guests?.let { append(" · $it ${guestsWord(it)}") }
                }
            }
            // weight(1f) gives the text whatever width remains so the arrow stays at the row's
            // end; a long property title is cut with an ellipsis on one line instead of wrapping.
            Text(
                text = text,
                style = GestType.body,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null, tint = colors.textTertiary, modifier = Modifier.size(14.dp))
        }
    }
}
