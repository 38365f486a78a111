package it.selvitro.gest.ui

import android.os.Looper
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import it.selvitro.gest.data.model.BookingRowDTO
import it.selvitro.gest.data.model.ChannelKey
import it.selvitro.gest.data.model.TodoDTO
import it.selvitro.gest.testing.LoopbackApi
import it.selvitro.gest.testing.idleUntil
import it.selvitro.gest.ui.calendar.BlockAvailability
import it.selvitro.gest.ui.calendar.BlockPrice
import it.selvitro.gest.ui.calendar.CalendarStore
import it.selvitro.gest.ui.calendar.calendarTimelinePageHandle
import it.selvitro.gest.ui.home.HomeLoadState
import it.selvitro.gest.ui.home.HomeViewModel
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
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Home, Today and Calendar against a loopback API: loads and failures, writes and rollbacks. */
@RunWith(RobolectricTestRunner::class)
class HomeTodayCalendarTest {
    private val server = LoopbackApi()

    @After
    fun stop() = server.stop()

    private fun bodies(prefix: String): List<JsonObject> = synchronized(server.requests) {
        server.requests.filter { it.startsWith(prefix) }.map { Json.parseToJsonElement(it.substringAfter("{").let { b -> "{$b" }).jsonObject }
    }

    @Test
    fun `calendar writes patch the days, a refused write rolls back, timeline taps select ranges`() {
        server.reply(
            "GET calendar",
            200 to """{"from":"a","to":"b","properties":[{"propertyId":"p1","title":"Casa","bookings":[],"days":[
                {"date":"2030-01-01","isAvailable":true,"price":100,"source":"gest"},
                {"date":"2030-01-02","isAvailable":true,"price":100,"source":"gest"}]}]}""",
        )
        val store = CalendarStore(server.api())
        store.start()
        idleUntil { store.state == CalendarStore.State.Loaded }

        server.reply("POST availability", 200 to """{"affected":2}""", 422 to """{"error":"Date non valide"}""")
        assertTrue(runBlocking { store.applyBlock("p1", "2030-01-01", "2030-01-02", BlockAvailability.Block, BlockPrice.Set, "120,5") })
        val sent = bodies("POST availability").single()
        assertEquals("false", sent["isAvailable"].toString())
        assertEquals("120.5", sent["price"].toString())
        assertTrue(store.properties[0].days.all { !it.isAvailable && it.price == 120.5 })

        assertFalse(runBlocking { store.applyBlock("p1", "2030-01-01", "2030-01-02", BlockAvailability.Unblock, BlockPrice.Reset, "") })
        assertEquals("true", bodies("POST availability")[1]["resetPrice"].toString())
        assertTrue(store.properties[0].days.all { !it.isAvailable && it.price == 120.5 })
        assertEquals("Date non valide", store.writeErrorMessage)

        // Price taps: a second day extends the selection; a reversed range opens the sheet in order.
        val sel = mutableStateOf<StaySelection?>(null)
        val anchor = mutableStateOf<String?>(null)
        val sheet = mutableStateOf<List<String>?>(null)
        val selecting = mutableStateOf<Pair<String, String>?>(null)
        val scope = CoroutineScope(Dispatchers.Unconfined)
        fun handle(a: StayAction) = calendarTimelinePageHandle(scope, {}, store, mutableStateOf(null), sheet, selecting, sel, anchor, a)
        handle(StayAction.PriceTap("p1", "2030-01-05"))
        handle(StayAction.PriceTap("p1", "2030-01-02"))
        assertEquals(StaySelection("p1", "2030-01-02", "2030-01-05"), sel.value)
        handle(StayAction.SelectFrom("p1", "2030-01-09"))
        handle(StayAction.SelectTo("p1", "2030-01-03"))
        assertEquals(listOf("p1", "2030-01-03", "2030-01-09"), sheet.value)
    }

    @Test
    fun `home's first load shows the error state, or the offline one when the API is down`() {
        server.reply("GET overview", 500 to "{}")
        val vm = HomeViewModel(server.api())
        vm.start()
        idleUntil { vm.state is HomeLoadState.Error }

        server.stop()
        val offline = HomeViewModel(server.api())
        offline.start()
        idleUntil { offline.state is HomeLoadState.Offline }
    }

    @Test
    fun `postponed and done to-dos leave the list, postponing posts 08 00 Rome of the chosen day`() {
        val now = Instant.parse("2030-07-01T10:00:00Z")
        assertTrue(todoOpen(null, null, now))
        assertFalse(todoOpen(TodoDTO.State("k", "done", null, "x"), null, now))
        assertFalse(todoOpen(TodoDTO.State("k", "snoozed", "2030-07-02T06:00:00Z", "x"), null, now))
        assertTrue(todoOpen(TodoDTO.State("k", "snoozed", "2030-06-30T06:00:00Z", "x"), null, now))
        assertFalse(todoOpen(null, "2030-07-02T06:00:00Z", now))

        val action = HomeTodoAction("sync-p1", TodoKind.ReviewPending(1), TodoPriority.Urgent, TodoIcon.Sync, "t", "c", button = "b")
        val map = mutableStateMapOf<String, String>()
        val picker = mutableStateOf<HomeTodoAction.PostponeToDate?>(HomeTodoAction.PostponeToDate(action))
        server.reply("POST todo/state", 200 to """{"ok":true}""", 500 to "{}")
        onDateSelected(action, map, CoroutineScope(Dispatchers.IO), picker, server.api(), Instant.parse("2030-07-15T00:00:00Z"))
        assertEquals(null, picker.value)
        assertEquals("2030-07-15T06:00:00Z", map["sync-p1"])
        idleUntil { bodies("POST todo/state").isNotEmpty() }
        assertEquals("""{"key":"sync-p1","state":"snoozed","until":"2030-07-15T06:00:00Z"}""", bodies("POST todo/state")[0].toString())

        onDateSelected(action, map, CoroutineScope(Dispatchers.IO), picker, server.api(), Instant.parse("2030-07-16T00:00:00Z"))
        idleUntil { map["sync-p1"] == null }
    }

    @Test
    fun `today autosave merges edits into one patch and keeps a failed one for the next save`() {
        val row = BookingRowDTO("b1", "p1", "Casa", ChannelKey.Airbnb, "airbnb", null, "2030-01-01", "2030-01-03", 2, status = "confirmed")
        server.reply("GET today", 200 to """{"date":"2030-01-01","arrivals":[{"id":"b1","propertyId":"p1","propertyTitle":"Casa","channel":"airbnb",
            "source":"airbnb","dateStart":"2030-01-01","dateEnd":"2030-01-03","nights":2,"status":"confirmed"}],"departures":[],"inHouse":[],"syncErrors":[]}""")
        server.reply("PATCH bookings/b1/ops", 200 to """{"ops":{"guestName":"Anna","arrivalTime":"15:00"}}""", 500 to "{}", 200 to """{"ops":{}}""")
        val vm = TodayViewModel(server.api(), LocalDate.parse("2030-01-01"))
        vm.start()
        idleUntil { vm.today?.arrivals?.single()?.id == row.id }

        setText(vm, "b1", "guestName", "Anna") { s, v -> s.copy(guestName = v) }
        setTextOrNull(vm, "b1", "arrivalTime", "15:00") { s, v -> s.copy(arrivalTime = v) }
        assertEquals(SaveState.Saving, vm.autosave.saveState["b1"])
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        idleUntil { vm.autosave.saveState["b1"] is SaveState.Saved }
        assertEquals("""{"guestName":"Anna","arrivalTime":"15:00"}""", bodies("PATCH bookings/b1/ops").single().toString())

        setText(vm, "b1", "guestPhone", "+39 333") { s, v -> s.copy(guestPhone = v) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        idleUntil { vm.autosave.saveState["b1"] is SaveState.Failed }
        setTextOrNull(vm, "b1", "departureTime", null) { s, v -> s.copy(departureTime = v) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        idleUntil { bodies("PATCH bookings/b1/ops").size == 3 && vm.autosave.saveState["b1"] is SaveState.Saved }
        assertEquals("""{"guestPhone":"+39 333","departureTime":null}""", bodies("PATCH bookings/b1/ops")[2].toString())
        assertNotNull(vm.autosave.ops["b1"])
    }
}
