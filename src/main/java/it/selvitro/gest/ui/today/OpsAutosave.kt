/*
 * Keeps a local copy of each booking's ops data that updates at once, and sends queued field edits
 * to the server after a quiet period. edit changes [ops] immediately, queues the change by field
 * and restarts that booking's delayed flush job, so rapid edits merge into one patch. flush sends
 * the queued values and records the outcome in [saveState], and failed batches are queued again.
 * replaceFromServer reapplies still-queued transforms on top of fresh server data.
 */
package it.selvitro.gest.ui.today

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import it.selvitro.gest.data.ApiError
import it.selvitro.gest.data.model.OpsPatch
import it.selvitro.gest.data.model.OpsValue
import it.selvitro.gest.data.model.StayOpsDTO
import it.selvitro.gest.ui.components.ROME
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Salvataggio automatico dei dati operativi, in memoria: le modifiche si fondono per prenotazione e vanno al server
 * dopo un silenzio di [delayMs]. Ogni prenotazione ha il proprio job, indipendente dalle altre.
 */
class OpsAutosave(
    private val scope: CoroutineScope,
    private val delayMs: Long = 700L,
    private val nowLabel: () -> String = { ZonedDateTime.now(ROME).format(DateTimeFormatter.ofPattern("HH:mm")) },
    private val patch: suspend (String, OpsPatch) -> StayOpsDTO,
) {
    val ops: SnapshotStateMap<String, StayOpsDTO> = mutableStateMapOf()
    val saveState: SnapshotStateMap<String, SaveState> = mutableStateMapOf()

    private class Pending(val value: OpsValue, val apply: (StayOpsDTO) -> StayOpsDTO)

    // For each booking, maps a field name to its latest pending edit, so a later edit of the same
    // field replaces the earlier one.
    private val pending = LinkedHashMap<String, LinkedHashMap<String, Pending>>()
    private val jobs = mutableMapOf<String, Job>()

    fun edit(bookingId: String, field: String, value: OpsValue, transform: (StayOpsDTO) -> StayOpsDTO) {
        ops[bookingId] = transform(ops[bookingId] ?: StayOpsDTO())
        pending.getOrPut(bookingId) { LinkedHashMap() }[field] = Pending(value, transform)
        saveState[bookingId] = SaveState.Saving
        // A job cancelled during its delay has not yet taken the queue, so only the newest job
        // sends it.
        jobs[bookingId]?.cancel()
        jobs[bookingId] = scope.launch { flush(bookingId) }
    }

    private suspend fun flush(id: String) {
        delay(delayMs)
        val fields = pending.remove(id) ?: return
        if (fields.isEmpty()) return
        try {
            val result = patch(id, OpsPatch(fields.mapValues { it.value.value }))
            // If an edit arrived while patch ran, the queue is non-null again, and the server
            // result would hide that newer local change, so it is not adopted.
            if (pending[id] == null) ops[id] = result
            saveState[id] = SaveState.Saved(nowLabel())
        } catch (e: CancellationException) {
            requeue(id, fields)
            throw e
        } catch (e: Exception) {
            requeue(id, fields)
            saveState[id] = SaveState.Failed((e as? ApiError)?.message ?: "Non salvato: riprova")
        }
    }

    private fun requeue(id: String, fields: Map<String, Pending>) {
        // Older failed fields go in first and newer queued ones overwrite them: failed {a=1} plus
        // queued {a=2, b=3} gives {a=2, b=3}.
        val merged = LinkedHashMap(fields)
        pending[id]?.let { merged.putAll(it) }
        pending[id] = merged
    }

    /** Adotta lo stato del server preservando le modifiche ancora in coda. */
    fun replaceFromServer(server: Map<String, StayOpsDTO>) {
        val merged = server.toMutableMap()
        for ((id, fields) in pending) {
            var dto = server[id] ?: StayOpsDTO()
            for (p in fields.values) dto = p.apply(dto)
            merged[id] = dto
        }
        ops.clear()
        ops.putAll(merged)
    }
}
