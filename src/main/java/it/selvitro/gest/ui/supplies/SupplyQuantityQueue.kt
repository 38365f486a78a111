/*
 * Sends quantity changes for supply items without overlapping requests per id. submit records the
 * latest wanted quantity and starts a worker coroutine only when none is active for that id. The
 * worker keeps sending the newest desired value until it equals the last confirmed one. The three
 * maps hold per-id state that the worker clears when it ends.
 */
package it.selvitro.gest.ui.supplies

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SupplyQuantityQueue(
    private val scope: CoroutineScope,
    private val send: suspend (id: String, to: Double) -> Unit,
    private val onRollback: (id: String, confirmed: Double, cause: Throwable) -> Unit,
    private val onSuccess: () -> Unit = {},
) {
    private val workers = HashMap<String, Job>()
    private val confirmed = HashMap<String, Double>()
    private val desired = HashMap<String, Double>()

    fun submit(id: String, previous: Double, quantity: Double) {
        // The caller's previous value is taken only when no baseline exists yet, so submit(a, 2,
        // 3) then submit(a, 3, 5) keeps confirmed at 2 until a send succeeds.
        if (id !in confirmed) confirmed[id] = previous
        desired[id] = quantity
        // A running worker reads the new desired value on its next pass, so intermediate values
        // may never be sent.
        if (workers[id]?.isActive == true) return

        workers[id] = scope.launch {
            try {
                while (true) {
                    val target = desired[id] ?: break
                    if (target == confirmed[id]) break

                    try {
                        send(id, target)
                        confirmed[id] = target
                        onSuccess()
                    } catch (e: CancellationException) {
                        // Rethrown so cancellation ends the job instead of counting as a failed
                        // send.
                        throw e
                    } catch (e: Exception) {
                        // A newer quantity was requested meanwhile: keep going with it.
                        if (desired[id] == target) {
                            // No newer value arrived, so desired reverts and the caller restores
                            // the UI; e.g. sending 3 fails with confirmed 2, giving onRollback(id,
                            // 2, e).
                            val last = confirmed[id]
                            if (last != null) {
                                desired[id] = last
                                onRollback(id, last, e)
                            }
                            break
                        }
                    }
                }
            } finally {
                // Clearing every map lets the next submit start a worker from the caller's fresh
                // previous value.
                workers.remove(id)
                confirmed.remove(id)
                desired.remove(id)
            }
        }
    }
}
