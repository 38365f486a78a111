package it.selvitro.gest.ui.components

/**
 * Ordered stack of popup windows. A popup can `window.open` another popup, so every open
 * child stays on the stack; `window.close()` from the top reveals the one beneath it.
 * Generic so it does not depend on an Android WebView.
 */
class WebWindowStack<T> {
    private val list = mutableListOf<T>()
    /**
     * A copy is returned, so callers can iterate while the stack changes.
     */
    val items: List<T> get() = list.toList()
    val top: T? get() = list.lastOrNull()
    fun push(window: T) { list.add(window) }
    /**
     * The first equal entry is removed wherever it is, not only at the top.
     */
    fun remove(window: T) { list.remove(window) }
    fun pop(): T? = list.removeLastOrNull()
}
