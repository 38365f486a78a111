/*
 * Renders the rows for scheduling a cleaning: fixed property and day labels, then optional
 * assignee and cost fields. The caller owns both MutableStates and reads them back.
 */
package it.selvitro.gest.ui.home.todo

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

@Composable
internal fun ScheduleCleaningRows(
    k: TodoKind.ScheduleCleaning,
    assignee: MutableState<String>,
    costText: MutableState<String>,
) {
    LabeledRow("Struttura", k.propertyTitle)
    LabeledRow("Giorno", shortIso(k.date))
    FormField(
        assignee.value,
        { assignee.value = it },
        "Chi la fa (facoltativo)",
        "home-todo-assignee",
    )
    // The decimal keyboard is only a hint, so costText stays unparsed text that may hold anything.
    FormField(
        costText.value,
        { costText.value = it },
        "Costo € (facoltativo)",
        "home-todo-cost",
        KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
}
