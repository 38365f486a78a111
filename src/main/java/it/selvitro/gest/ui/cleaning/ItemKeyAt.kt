/*
 * Turns a list index into the key of the task at that position, for index-based lazy-list keys.
 */
package it.selvitro.gest.ui.cleaning

import it.selvitro.gest.data.model.CleaningTaskDTO

class ItemKeyAt(
    private val key: Function1<CleaningTaskDTO, String>,
    private val items: List<CleaningTaskDTO>,
) : Function1<Int, Any?> {
    override operator fun invoke(i: Int): Any = key(items[i])
}
