package it.selvitro.gest.ui.home.todo

import it.selvitro.gest.data.model.BookingRowDTO
import it.selvitro.gest.data.model.ConversationRowDTO
import it.selvitro.gest.data.model.TodoDTO

/**
 * Tipologie di task da fare.
 */
sealed interface TodoKind {
    data class AssignCleaning(val taskId: String, val propertyTitle: String) : TodoKind
    /**
     * Unlike AssignCleaning there is no task id; property and date identify the item.
     */
    data class ScheduleCleaning(val propertyId: String, val propertyTitle: String, val date: String) : TodoKind
    data class Reply(val conversation: ConversationRowDTO) : TodoKind
    data class Docs(val missing: TodoDTO.DocsMissing) : TodoKind
    /**
     * One aggregate item with a count, not one per review.
     */
    data class ReviewPending(val count: Int) : TodoKind
    data class Confirm(val booking: BookingRowDTO) : TodoKind

    /** Sincronizzazione da rifare per una proprietà su [platform]. */
    data class Resync(
        val propertyId: String,
        val propertyTitle: String,
        val platform: String,
        val error: String?,
        val lastSyncAt: String?,
    ) : TodoKind

    /** Tariffe dell'imposta di soggiorno da configurare per [month]. */
    data class CityTaxRates(val month: String, val count: Int) : TodoKind

    /** Imposta di soggiorno da inviare per [month]. */
    data class CityTaxSend(val month: String) : TodoKind
}
