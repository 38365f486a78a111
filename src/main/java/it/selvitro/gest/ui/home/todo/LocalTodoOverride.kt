package it.selvitro.gest.ui.home.todo

import it.selvitro.gest.data.model.TodoDTO

/**
 * Local override of a todo's state: [Set] to a given state, or [Reopened].
 */
sealed interface LocalTodoOverride {
  data class Set(
    val state: TodoDTO.State
  ) : LocalTodoOverride

  /**
   * Reopened carries no state, unlike Set, which pins an explicit one.
   */
  data object Reopened : LocalTodoOverride
}
