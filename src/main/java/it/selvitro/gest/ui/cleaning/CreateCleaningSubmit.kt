/*
 * Submits the new-cleaning form by building a create request from the form's state holders and
 * sending it through the view model, then clears the submitting flag and dismisses only if
 * creation reports success.
 */
package it.selvitro.gest.ui.cleaning

import androidx.compose.runtime.MutableState
import it.selvitro.gest.data.model.CreateCleaningBody
import java.time.LocalDate

private class CreateCleaningSubmit(
    private val vm: CleaningViewModel,
    private val pid: String,
    private val onDismiss: () -> Unit,
    private val date: MutableState<LocalDate>,
    private val assignee: MutableState<String>,
    private val costText: MutableState<String>,
    private val notes: MutableState<String>,
    private val submitting: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Trimmed blank assignee or notes become null, and an empty cost text sends null without
        // being parsed.
        val ok = vm.createTask(
          CreateCleaningBody(
            propertyId = pid,
            scheduledDate = date.value.toString(),
            assignee = assignee.value.trim().takeIf { it.isNotEmpty() },
            cost = if (costText.value.isEmpty()) null else parseCleaningCost(costText.value),
            notes = notes.value.trim().takeIf { it.isNotEmpty() },
          ),
        )
        // Reset whatever the outcome, so a failed attempt leaves the form ready for another try.
        submitting.value = false
        if (ok) onDismiss()
    }
}
