/*
 * Runs after an organisation is created, so that the calendar loads again.
 */
package it.selvitro.gest.ui.calendar

internal class CalendarOrgCreatedReload(private val store: CalendarStore) : () -> Unit {
    /**
     * No-argument callback that only forwards to store.load().
     */
    override fun invoke() = store.load()
}
