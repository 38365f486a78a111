/**
 * API stand-in (not part of the app), operations area: cleaning tasks, supplies, reviews and the
 * to-do list (missing guest documents, city tax still to pay, saved to-do states).
 */
package it.selvitro.stubs

import it.selvitro.gest.data.model.CleaningTaskDTO
import it.selvitro.gest.data.model.CleaningTasksResponse
import it.selvitro.gest.data.model.CreateCleaningBody
import it.selvitro.gest.data.model.CreateSupplyBody
import it.selvitro.gest.data.model.OkResponse
import it.selvitro.gest.data.model.ReviewRowDTO
import it.selvitro.gest.data.model.ReviewSourceCountDTO
import it.selvitro.gest.data.model.ReviewsDTO
import it.selvitro.gest.data.model.SuppliesResponse
import it.selvitro.gest.data.model.SupplyItemDTO
import it.selvitro.gest.data.model.SupplyQuantityBody
import it.selvitro.gest.data.model.TodoDTO
import it.selvitro.gest.data.model.TodoStateBody
import it.selvitro.gest.data.model.gestJson
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object OpsApi {
    private const val PAGE = 20

    fun routes(r: Router) {
        r.get("$API/cleaning") { c ->
            val ids = c.s.props(c.org()).map { it.id }
            val tasks = c.s.cleaning.filter { t ->
                t.propertyId in ids && (c.q("from") ?: t.scheduledDate) <= t.scheduledDate && (c.q("to") ?: t.scheduledDate) >= t.scheduledDate
            }.sortedBy { it.scheduledDate }
            ok(CleaningTasksResponse.serializer(), CleaningTasksResponse(tasks))
        }
        r.post("$API/cleaning") { c ->
            val b = c.body(CreateCleaningBody.serializer())
            val p = c.s.property(c.org(), b.propertyId)
            if (runCatching { LocalDate.parse(b.scheduledDate) }.isFailure) throw Fail(422, "Data non valida.")
            c.s.cleaning += CleaningTaskDTO(c.s.newId("cl"), p.id, b.scheduledDate, "da_fare", b.assignee, b.cost, b.notes)
            okFlag()
        }
        r.patch("$API/cleaning/{id}") { c ->
            val ids = c.s.props(c.org()).map { it.id }
            val i = c.s.cleaning.indexOfFirst { it.id == c.p("id") && it.propertyId in ids }
            if (i < 0) throw Fail(404, "Pulizia non trovata.")
            val patch = c.json().filterKeys { it in setOf("status", "assignee", "scheduledDate", "cost", "notes") }
            c.s.cleaning[i] = merge(CleaningTaskDTO.serializer(), c.s.cleaning[i], JsonObject(patch))
            okFlag()
        }
        r.get("$API/supplies") { c ->
            val org = c.org()
            ok(SuppliesResponse.serializer(), SuppliesResponse(c.s.supplies.filter { it.orgId == org }.map { it.item }))
        }
        r.post("$API/supplies") { c ->
            val org = c.org()
            val b = c.body(CreateSupplyBody.serializer())
            if (b.name.isBlank()) throw Fail(422, "Il nome è obbligatorio.")
            b.propertyId?.let { c.s.property(org, it) }
            c.s.supplies += Supply(org, SupplyItemDTO(c.s.newId("sup"), b.name.trim(), b.category, b.quantity, b.unit, b.minQuantity))
            okFlag()
        }
        r.patch("$API/supplies/{id}") { c ->
            val item = supply(c)
            item.item = item.item.copy(quantity = c.body(SupplyQuantityBody.serializer()).quantity)
            okFlag()
        }
        r.delete("$API/supplies/{id}") { c ->
            c.s.supplies.remove(supply(c))
            okFlag()
        }
        r.get("$API/reviews") { c -> reviews(c) }
        r.get("$API/todo") { c -> todo(c) }
        r.post("$API/todo/state") { c ->
            val b = c.body(TodoStateBody.serializer())
            val list = c.s.todoStates.getOrPut(c.org()) { mutableListOf() }
            list.removeAll { it.key == b.key }
            list += TodoDTO.State(b.key, b.state, b.until, nowIso())
            ok(OkResponse.serializer(), OkResponse(true))
        }
    }

    private fun supply(c: Call): Supply {
        val org = c.org()
        return c.s.supplies.firstOrNull { it.orgId == org && it.item.id == c.p("id") } ?: throw Fail(404, "Articolo non trovato.")
    }

    private fun reviews(c: Call): Reply {
        val props = c.s.props(c.org()).filter { p -> c.q("propertyId")?.let { it == p.id } ?: true }
        val all = c.s.reviews.mapNotNull { o ->
            val p = props.firstOrNull { it.id == o.str("propertyId") } ?: return@mapNotNull null
            gestJson.decodeFromJsonElement(ReviewRowDTO.serializer(), JsonObject(o + ("propertyTitle" to JsonPrimitive(p.title))))
        }.sortedByDescending { it.createdAt }
        val page = c.q("page")?.toIntOrNull() ?: 1
        val rated = all.mapNotNull { it.rating }
        val dto = ReviewsDTO(
            all.drop((page - 1) * PAGE).take(PAGE), all.size, page, rated.takeIf { it.isNotEmpty() }?.average(),
            all.groupingBy { it.source ?: "direct" }.eachCount().map { (s, n) -> ReviewSourceCountDTO(s, n) },
        )
        return ok(ReviewsDTO.serializer(), dto)
    }

    private fun todo(c: Call): Reply {
        val org = c.org()
        val t = c.q("today")?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: throw Fail(422, "Data non valida.")
        val soon = t.plusDays(7).toString()
        val docs = c.s.bookings(org).filter { it.active && it.dateEnd > t.toString() && it.dateStart <= soon }
            .filter { b -> b.guestRows.count { it.submitted } < (b.guests ?: 1) }
            .sortedBy { it.dateStart }
            .map { b ->
                TodoDTO.DocsMissing(b.id, b.propertyId, c.s.propertyOf(b).title, b.guestName, b.dateStart, b.guestRows.count { it.submitted }, b.guests ?: 1)
            }
        val last = YearMonth.from(t).minusMonths(1)
        val props = c.s.props(org)
        val pending = props.map { MoneyApi.cityTax(c.s, it, last) }.filter { it.due > 0 && it.status.paidAt == null }
            .map { TodoDTO.CityTax.Pending(it.propertyId, it.title, it.due) }
        val dto = TodoDTO(
            c.s.todoStates[org].orEmpty(), docs,
            TodoDTO.CityTax(last.toString(), pending, props.count { it.costs.cityTaxAdultNight == null }),
        )
        return ok(TodoDTO.serializer(), dto)
    }
}
