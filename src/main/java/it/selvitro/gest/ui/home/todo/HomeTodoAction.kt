package it.selvitro.gest.ui.home.todo

/**
 * Una cosa da fare sulla Home, identificata da [id].
 */
data class HomeTodoAction(
    val id: String,
    val kind: TodoKind,
    val priority: TodoPriority,
    val icon: TodoIcon,
    val title: String,
    val context: String,
    val propertyId: String? = null,
    val preview: String? = null,
    /** Etichetta dell'azione primaria. */
    val button: String,
) {
    /** Rinvio di [action] a una data scelta dal calendario. */
    data class PostponeToDate(val action: HomeTodoAction)
}
