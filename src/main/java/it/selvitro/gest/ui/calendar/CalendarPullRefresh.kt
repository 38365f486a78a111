/*
 * Pull-to-refresh callback; unlike the retry actions, it calls refresh instead of load.
 */
package it.selvitro.gest.ui.calendar

internal class CalendarPullRefresh(private val store: CalendarStore) : () -> Unit {
    /**
     * No-argument callback that only forwards to store.refresh().
     */
    override fun invoke() = store.refresh()
}
