/*
 * Exercises Home, Today and Calendar logic directly on their view models and helper functions,
 * without the UI: the calendar store's rollback after a refused write and the ordering of a
 * reversed range, Home's first-load failure states, the to-do snooze and postpone rules, and the
 * Today autosave retry. Each test drives a model backed by standInApi or a LoopbackApi and turns
 * StubServers offline to force failures. The work runs asynchronously, so each test polls the
 * model's state with idleUntil.
 */
package it.selvitro.gest.ui

import android.os.Looper
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import it.selvitro.gest.data.model.TodoDTO
import it.selvitro.gest.testing.LoopbackApi
import it.selvitro.gest.testing.idleUntil
import it.selvitro.gest.testing.standInApi
import it.selvitro.gest.ui.calendar.BlockAvailability
import it.selvitro.gest.ui.calendar.BlockPrice
import it.selvitro.gest.ui.calendar.CalendarStore
import it.selvitro.gest.ui.calendar.calendarTimelinePageHandle
import it.selvitro.gest.ui.home.HomeLoadState
import it.selvitro.gest.ui.home.HomeViewModel
import it.selvitro.gest.ui.home.todayRome
import it.selvitro.gest.ui.home.todo.HomeTodoAction
import it.selvitro.gest.ui.home.todo.TodoIcon
import it.selvitro.gest.ui.home.todo.TodoKind
import it.selvitro.gest.ui.home.todo.TodoPriority
import it.selvitro.gest.ui.home.todo.onDateSelected
import it.selvitro.gest.ui.home.todo.todoOpen
import it.selvitro.gest.ui.stay.StayAction
import it.selvitro.gest.ui.stay.StaySelection
import it.selvitro.gest.ui.today.SaveState
import it.selvitro.gest.ui.today.TodayViewModel
import it.selvitro.gest.ui.today.setText
import it.selvitro.gest.ui.today.setTextOrNull
import it.selvitro.stubs.StubServers
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Home, Today and Calendar: the rules and failures their job tests don't meet. */
@RunWith(RobolectricTestRunner::class)
class HomeTodayCalendarTest {
    @Test
    fun `a refused calendar write rolls back, a reversed range opens the sheet in order`() {
        val store = CalendarStore(standInApi())
        store.start()
        // start() loads asynchronously, so days() only has data once the state reaches Loaded.
        idleUntil { store.state == CalendarStore.State.Loaded }
        // The range holds ISO date strings, so `in` compares them as text, which follows date
        // order for yyyy-MM-dd; here that is tomorrow through the day after.
        val range = todayRome().plusDays(1).toString()..todayRome().plusDays(2).toString()
        fun days() = store.properties.first { it.propertyId == "p-garda" }.days.filter { it.date in range }
        val before = days()
        StubServers.setOffline(true)
        // applyBlock suspends, hence runBlocking. Offline it returns false, and the days must
        // equal the snapshot taken before the call, so any local change has been undone.
        assertFalse(runBlocking { store.applyBlock("p-garda", range.start, range.endInclusive, BlockAvailability.Block, BlockPrice.Set, "120") })
        assertEquals(before, days())
        assertNotNull(store.writeErrorMessage)

        val sheet = mutableStateOf<List<String>?>(null)
        val selecting = mutableStateOf<Pair<String, String>?>(null)
        val selection = mutableStateOf<StaySelection?>(null)
        val anchor = mutableStateOf<String?>(null)
        fun handle(a: StayAction) =
            calendarTimelinePageHandle(CoroutineScope(Dispatchers.Unconfined), {}, store, mutableStateOf(null), sheet, selecting, selection, anchor, a)
        handle(StayAction.SelectFrom("p-garda", "2030-01-09"))
        // The second date comes before the first, yet the sheet receives the property, then the
        // earlier date, then the later one.
        handle(StayAction.SelectTo("p-garda", "2030-01-03"))
        assertEquals(listOf("p-garda", "2030-01-03", "2030-01-09"), sheet.value)
    }

    @Test
    fun `home's first load shows the error state, or the offline one when the API is down`() {
        // A 500 on the overview: a loopback server gives it.
        val server = LoopbackApi()
        // The canned reply is keyed by method and path, so only the overview request gets the 500.
        server.reply("GET overview", 500 to "{}")
        val vm = HomeViewModel(server.api())
        vm.start()
        idleUntil { vm.state is HomeLoadState.Error }

        // With the server stopped, connections fail, and a new model must report Offline rather
        // than Error.
        server.stop()
        val offline = HomeViewModel(server.api())
        offline.start()
        idleUntil { offline.state is HomeLoadState.Offline }
    }

    @Test
    fun `a to-do snoozed in the past is open again, postponing takes 08 00 Rome, a refused postpone comes back`() {
        val now = Instant.parse("2030-07-01T10:00:00Z")
        // The snooze ended the day before now, so the to-do counts as open again.
        assertTrue(todoOpen(TodoDTO.State("k", "snoozed", "2030-06-30T06:00:00Z", "x"), null, now))

        val api = standInApi()
        val action = HomeTodoAction("sync-p1", TodoKind.ReviewPending(1), TodoPriority.Urgent, TodoIcon.Sync, "t", "c", button = "b")
        val map = mutableStateMapOf<String, String>()
        StubServers.setOffline(true)
        // Holding the stand-ins keeps them from answering before the local postponement is seen.
        StubServers.read {
            // Midnight UTC on the chosen date becomes 06:00Z, which is 08:00 in Rome in July
            // (UTC+2), and is stored under the action's id before any answer arrives.
            onDateSelected(action, map, CoroutineScope(Dispatchers.IO), mutableStateOf(null), api, Instant.parse("2030-07-15T00:00:00Z"))
            assertEquals("2030-07-15T06:00:00Z", map["sync-p1"])
        }
        // Offline, the postpone request fails and the entry is removed, which undoes the local
        // postponement.
        idleUntil { map["sync-p1"] == null }
    }

    @Test
    fun `a failed autosave is kept for the next one`() {
        val vm = TodayViewModel(standInApi(), todayRome())
        vm.start()
        // Editing must wait until b-104 is among today's arrivals.
        idleUntil { vm.today?.arrivals?.any { it.id == "b-104" } == true }
        StubServers.setOffline(true)
        setText(vm, "b-104", "guestPhone", "+39 333") { s, v -> s.copy(guestPhone = v) }
        // Robolectric's main looper is paused; idleFor advances its clock by 800 ms so that tasks
        // posted with up to that delay run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        idleUntil { vm.autosave.saveState["b-104"] is SaveState.Failed }
        StubServers.setOffline(false)
        // This second edit is made online, and the final assertion expects both fields, so the
        // phone number from the failed save has to travel with it.
        setTextOrNull(vm, "b-104", "departureTime", "10:30") { s, v -> s.copy(departureTime = v) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        idleUntil { vm.autosave.saveState["b-104"] is SaveState.Saved }
        // read runs the lambda on the servers' stored state; ops!! fails the test if the booking
        // holds no ops.
        val ops = StubServers.read { s -> s.bookings.first { it.id == "b-104" }.ops!! }
        assertEquals("+39 333" to "10:30", ops.guestPhone to ops.departureTime)
    }
}
