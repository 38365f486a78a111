package it.selvitro.gest.ui.bookings

private class IndexedItemType(
    private val items: List<Any?>
) : kotlin.Function1<kotlin.Int, kotlin.Nothing?> {

    override fun invoke(i: Int): Nothing? {
        // The item is read, but no content type is assigned.
        items[i]
        // Returning null gives every item the same content type; an out-of-range i still throws at
        // the read above.
        return null
    }
}
