/*
 * Tests SuppliesViewModel on standInApi, and the helpers around it, without UI: the zero floor on
 * quantities, an optimistic delete that is put back when the server is offline,
 * SupplyQuantityQueue's rollback, and the create form's rule for the minimum. StubServers.read
 * serves two purposes: it reads the server's stored supplies, and, while its block runs, it keeps
 * the server from answering so the optimistic state can be checked.
 */
package it.selvitro.gest.ui.supplies

import it.selvitro.gest.testing.idleUntil
import it.selvitro.gest.testing.standInApi
import it.selvitro.gest.ui.components.GestLoadState
import it.selvitro.stubs.StubServers
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Supplies: the rules and failures the job test doesn't meet: the quantity floor, a failed delete and a failed update rolled back, the minimum's rule. */
@RunWith(RobolectricTestRunner::class)
class SuppliesTest {
    @Test
    fun `quantities stop at zero and a failed delete is put back in place`() {
        val vm = SuppliesViewModel(standInApi())
        vm.start()
        idleUntil { vm.state == GestLoadState.Loaded }
        // sup-3 holds 2.5: three steps down end at 0, not -0.5.
        repeat(3) { vm.adjustQuantity(vm.items.first { it.id == "sup-3" }, -1.0) }
        assertEquals(0.0, vm.items.first { it.id == "sup-3" }.quantity, 0.0)
        // The server's copy also reaches 0.0 once the queued writes have run.
        idleUntil { StubServers.read { s -> s.supplies.first { it.item.id == "sup-3" }.item.quantity } == 0.0 }

        val order = vm.items.map { it.id }
        // While offline, the delete request fails.
        StubServers.setOffline(true)
        // Holding the stand-ins keeps them from answering before the optimistic removal is seen.
        StubServers.read {
            vm.deleteItem(vm.items[1])
            // The item at position 1 is already gone from the list while the request is still
            // held.
            assertEquals(order - order[1], vm.items.map { it.id })
        }
        idleUntil { vm.actionErrorMessage != null }
        // After the error, the item is back at position 1, not appended at the end.
        assertEquals(order, vm.items.map { it.id })
    }

    @Test
    fun `a failed update rolls back to the last confirmed quantity`() = runBlocking {
        val rolledBack = mutableListOf<Double>()
        // The send function always throws. The rollback function records the confirmed value it
        // receives: 3.0, not 4.0.
        val queue = SupplyQuantityQueue(this, { _, _ -> error("rete") }, { _, confirmed, _ -> rolledBack += confirmed })
        queue.submit("a", 3.0, 4.0)
        // The queue launches its work as children of this runBlocking scope. Joining them waits
        // for the failure and the rollback to finish.
        coroutineContext.job.children.forEach { it.join() }
        assertEquals(listOf(3.0), rolledBack)
    }

    @Test
    fun `a bad minimum is refused, a decimal comma is not`() {
        // A minimum that is not a number blocks submission. "1,5" is accepted as a decimal
        // quantity.
        assertFalse(supplyCanSubmit(false, "Carta", "1", "due"))
        assertTrue(supplyCanSubmit(false, "Carta", "1,5", "2"))
    }
}
