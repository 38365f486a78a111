/*
 * Renders the cleaning task at index i of one day's list as a padded row, resolving the property
 * title through the view model and wiring the row's advance action to advanceStatus for that task.
 */
package it.selvitro.gest.ui.cleaning

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import it.selvitro.gest.data.model.CleaningTaskDTO
import it.selvitro.gest.ui.theme.GestSpacing

@Composable
internal fun LazyItemScope.TaskItemContent(items: List<CleaningTaskDTO>, vm: CleaningViewModel, day: String, i: Int) {
        // Throws if i falls outside items, so the item count given to the lazy list must match
        // this list.
        val dto = items[i]
        Box(
          modifier = Modifier.padding(horizontal = GestSpacing.xl).padding(bottom = GestSpacing.lg),
          contentAlignment = Alignment.TopStart,
        ) {
            val title = vm.propertyTitle(dto.propertyId)
            // Keyed on both vm and dto, so a changed task yields a fresh callback bound to the new
            // value.
            val onAdvance = remember(vm, dto) { { vm.advanceStatus(dto) } }
            TaskRow(dto = dto, title = title, day = day, onAdvance = onAdvance)
        }
}
