package it.selvitro.gest.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import it.selvitro.gest.data.model.CleaningTaskDTO
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

// One row for a cleaning task: the status icon, the task title and its details,
// and a button that moves the task to its next status.
@Composable
private fun CleaningRow(
    dto: CleaningTaskDTO,
    title: String,
    showProgress: Boolean,
    enabled: Boolean,
    onStatusChange: (String) -> Unit,
) {
    val gestColors = GestTheme.colors
    val tint = HomeTodayTab.Cleanings.tint
    Row(
        modifier = Modifier.padding(vertical = GestSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the "fatta" status switches to the confirmed colour; every other status keeps the
        // Cleanings tab tint.
        Icon(
            imageVector = cleaningIcon(dto.status),
            contentDescription = null,
            tint = if (dto.status == "fatta") GestColor.statusConfirmed else tint,
            modifier = Modifier.size(20.dp),
        )
        // weight(1f) gives the text the leftover width, so the button keeps its size and a long
        // title ellipsizes instead.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                title,
                style = GestType.headline,
                color = gestColors.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val label = cleaningLabel(dto.status)
            // listOfNotNull drops a null label or assignee, so no stray " · " appears: a label
            // with no assignee shows just the label, and both null give an empty line.
            val detail =
                listOfNotNull(label, dto.assignee).joinToString(" · ")
            Text(detail, style = GestType.footnote, color = gestColors.textSecondary)
        }
        // When nextCleaningStatus returns null no button is drawn, so the row offers no action.
        // Otherwise its pair supplies the status passed to onStatusChange and the button label.
        nextCleaningStatus(dto.status)?.let { (nextStatus, nextLabel) ->
            Box(
                modifier =
                    Modifier
                        .height(34.dp)
                        .widthIn(min = 64.dp)
                        .clip(CircleShape)
                        .background(gestColors.navy)
                        .clickable(enabled = enabled) { onStatusChange(nextStatus) }
                        .testTag("home-today-clean-" + dto.id)
                        .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Only the content swaps to the spinner here; clicks are still governed by enabled
                // alone, so showProgress by itself does not block a second tap.
                if (showProgress) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        strokeWidth = 2.dp,
                        color = Color.White,
                    )
                } else {
                    Text(nextLabel, style = GestType.footnoteMedium, color = Color.White)
                }
            }
        }
    }
}
