package it.selvitro.gest.ui.supplies

import it.selvitro.gest.testing.LoopbackApi
import it.selvitro.gest.testing.idleUntil
import it.selvitro.gest.ui.components.GestLoadState
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Supplies: list by category, low stock, quantity queue, delete rollback, the create rule. */
@RunWith(RobolectricTestRunner::class)
class SuppliesTest {
    private val server = LoopbackApi()

    @After
    fun stop() = server.stop()

    @Test
    fun `category list, low stock, clamped adjust and a failed delete put back in place`() {
        server.replies["GET supplies"] = 200 to """{"items":[""" +
            """{"id":"a","name":"Carta","category":"prodotti","quantity":0.5,"minQuantity":2},""" +
            """{"id":"b","name":"Sapone","category":"prodotti","quantity":3},""" +
            """{"id":"c","name":"Lenzuola","category":"lavanderia","quantity":8,"minQuantity":8}]}"""
        server.replies["PATCH supplies/a"] = 200 to """{"ok":true}"""
        val vm = SuppliesViewModel(server.api())
        vm.start()
        idleUntil { vm.state == GestLoadState.Loaded }
        assertEquals(listOf("a", "b"), vm.items("prodotti").map { it.id })
        assertEquals(listOf(true, false, false), vm.items.map(::isLowStock))

        vm.adjustQuantity(vm.items[0], -1.0)
        assertEquals(0.0, vm.items[0].quantity, 0.0)
        idleUntil { server.requests.contains("""PATCH supplies/a {"quantity":0.0}""") }
        vm.adjustQuantity(vm.items[0], -1.0)

        // Holding the request log keeps the server from answering before the optimistic removal is seen.
        synchronized(server.requests) {
            vm.deleteItem(vm.items[1])
            assertEquals(listOf("a", "c"), vm.items.map { it.id })
        }
        idleUntil { vm.actionErrorMessage != null }
        assertEquals(listOf("a", "b", "c"), vm.items.map { it.id })
        assertEquals(1, server.requests.count { it.startsWith("PATCH") })
    }

    @Test
    fun `the queue sends only the newest quantity and rolls back to the last confirmed one`() = runBlocking {
        val sent = mutableListOf<Double>()
        val rolledBack = mutableListOf<Double>()
        var fail = false
        val queue = SupplyQuantityQueue(this, { _, to -> sent += to; if (fail) error("rete") }, { _, confirmed, _ -> rolledBack += confirmed })
        queue.submit("a", 1.0, 2.0)
        queue.submit("a", 2.0, 3.0)
        coroutineContext.job.children.forEach { it.join() }
        fail = true
        queue.submit("a", 3.0, 4.0)
        coroutineContext.job.children.forEach { it.join() }
        assertEquals(listOf(3.0, 4.0), sent)
        assertEquals(listOf(3.0), rolledBack)
    }

    @Test
    fun `an empty name or a bad minimum is refused`() {
        assertFalse(supplyCanSubmit(false, "  ", "1", ""))
        assertFalse(supplyCanSubmit(false, "Carta", "1", "due"))
        assertTrue(supplyCanSubmit(false, "Carta", "1,5", "2"))
    }
}
