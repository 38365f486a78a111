package it.selvitro.gest.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

@Composable
private fun DateNavigator(model: TodayViewModel) {
    val colors = GestTheme.colors
    // Background and border share one 12dp shape so the outline follows the rounded fill.
    Row(
        modifier = Modifier
            .background(colors.card, RoundedCornerShape(12.dp))
            .border(GestBorder.hairline, colors.border, RoundedCornerShape(12.dp)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(40.dp).clickable { model.shift(-1) }
                .semantics { contentDescription = "Giorno prima" }.testTag("today-prev"),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description of its own because the enclosing Box already announces
            // it, so screen readers read it only once.
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowLeft, contentDescription = null, tint = colors.ink)
        }
        // The minimum width keeps the arrows in place as the date text changes length. Tapping the
        // date calls goToday(), and its Text supplies the spoken label.
        Row(
            modifier = Modifier.widthIn(min = 190.dp).clickable { model.goToday() }.testTag("today-date"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        ) {
            Icon(Icons.Outlined.CalendarToday, contentDescription = null, tint = colors.ink, modifier = Modifier.size(15.dp))
            // A single line stops long dates from wrapping and growing the pill's height.
            Text(todayLongDay(model.date), color = colors.ink, maxLines = 1, style = GestType.bodySemibold)
        }
        Box(
            modifier = Modifier.size(40.dp).clickable { model.shift(1) }
                .semantics { contentDescription = "Giorno dopo" }.testTag("today-next"),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null, tint = colors.ink)
        }
    }
}
