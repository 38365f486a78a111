package it.selvitro.gest.ui.messages

import it.selvitro.gest.data.model.InboxItemDTO

// Maps a list index to the key of the item at that index.
class ItemKeyOf(
    private val key: (InboxItemDTO) -> Any,
    private val items: List<InboxItemDTO>,
) : (Int) -> Any {
    /**
     * index must lie within items, or items[index] throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
