package it.selvitro.gest.ui.home.todo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AssignCleaningRows(
    k: TodoKind.AssignCleaning,
    assignee: MutableState<String>,
) {
    LabeledRow("Struttura", k.propertyTitle)
    // This uses the same test tag as the assignee field in ScheduleCleaningRows.
    FormField(
        assignee.value,
        { assignee.value = it },
        "Chi la fa",
        "home-todo-assignee",
    )
}
