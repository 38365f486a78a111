package it.selvitro.gest.ui.messages

// Default content type: every item has none.
object NoContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null type.
     */
    override fun invoke(item: Any?): Any? = null
}
