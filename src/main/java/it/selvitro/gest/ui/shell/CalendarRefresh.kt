package it.selvitro.gest.ui.shell

import it.selvitro.gest.ui.calendar.CalendarStore

/**
 * Callback that refreshes the given calendar store.
 */
internal class CalendarRefresh(private val store: CalendarStore) : () -> Unit {
    /**
     * As a () -> Unit, this can be passed directly wherever a plain callback is expected.
     */
    override fun invoke() = store.refresh()
}
