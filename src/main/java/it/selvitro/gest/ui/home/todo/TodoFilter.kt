/*
 * Each filter pairs a string key with the priority it selects, while All has no priority.
 */
package it.selvitro.gest.ui.home.todo

/** Filtri priorità nella card todo. */
internal enum class TodoFilter(val key: String, val priority: TodoPriority?) {
  All("all", null),
  Urgent("urgent", TodoPriority.Urgent),
  Today("today", TodoPriority.Today),
  Later("later", TodoPriority.Later)
}
