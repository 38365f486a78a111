package it.selvitro.gest.ui.home.todo

import it.selvitro.gest.data.model.ConversationRowDTO

/** Azioni di navigazione per i task. */
class TodoNav(
    val bookings: () -> Unit,
    val booking: (String) -> Unit,
    val conversation: (c: ConversationRowDTO, autoDraft: String?) -> Unit,
    val cityTax: () -> Unit,
    val accounting: () -> Unit,
)
