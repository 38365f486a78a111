package it.selvitro.gest.ui.messages

import it.selvitro.gest.data.model.InboxItemDTO

// Maps a list index to the content type of the item at that index.
class ItemContentTypeOf(
    private val contentType: (InboxItemDTO) -> Any?,
    private val items: List<InboxItemDTO>,
) : (Int) -> Any? {
    /**
     * Returns null whenever contentType does; index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
