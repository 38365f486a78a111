package it.selvitro.core.chat

/** Chiave di default degli item: nessuna. */
class ChatThreadItemsNullKey : (Any?) -> Nothing? {
    /**
     * Null for every item, so lazy lists fall back to position-based keys.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = ChatThreadItemsNullKey()
    }
}
