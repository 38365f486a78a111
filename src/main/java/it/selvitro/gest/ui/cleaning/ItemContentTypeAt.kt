/*
 * Adapts a per-task content-type function to the index-based form a lazy list asks for, looking
 * each task up by position.
 */
package it.selvitro.gest.ui.cleaning

import it.selvitro.gest.data.model.CleaningTaskDTO

class ItemContentTypeAt(
    private val contentType: Function1<CleaningTaskDTO, String>,
    private val items: List<CleaningTaskDTO>,
) : Function1<Int, Any?> {
    override operator fun invoke(i: Int): Any = contentType(items[i])
}
