/**
 * API stand-in (not part of the app), stays area: bookings (list, detail, create, confirm,
 * cancel, paid, notes, guest chat link), today, calendar, availability, stay ops and guest
 * documents, all read from and written to the store.
 */
package it.selvitro.stubs

import it.selvitro.gest.data.model.AvailabilityBody
import it.selvitro.gest.data.model.AvailabilityResponse
import it.selvitro.gest.data.model.BookingDetailDTO
import it.selvitro.gest.data.model.BookingNotesBody
import it.selvitro.gest.data.model.BookingsResponse
import it.selvitro.gest.data.model.CalendarBookingDTO
import it.selvitro.gest.data.model.CalendarDayDTO
import it.selvitro.gest.data.model.CalendarPropertyDTO
import it.selvitro.gest.data.model.CalendarResponse
import it.selvitro.gest.data.model.CancelBookingBody
import it.selvitro.gest.data.model.ChannelKey
import it.selvitro.gest.data.model.ChannelStayDTO
import it.selvitro.gest.data.model.CityTaxDTO
import it.selvitro.gest.data.model.CreateBookingBody
import it.selvitro.gest.data.model.CreateBookingResponse
import it.selvitro.gest.data.model.GuestChatLinkDTO
import it.selvitro.gest.data.model.OkResponse
import it.selvitro.gest.data.model.StayGuestsResponse
import it.selvitro.gest.data.model.StayOpsDTO
import it.selvitro.gest.data.model.StayOpsResponse
import it.selvitro.gest.data.model.SyncErrorDTO
import it.selvitro.gest.data.model.TodayDTO
import it.selvitro.gest.data.model.VerifyGuestsBody
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonPrimitive

object StaysApi {
    fun routes(r: Router) {
        r.get("$API/bookings") { c ->
            val from = c.q("from")
            val to = c.q("to")
            val list = c.s.bookings(c.org()).filter { b ->
                (from == null || b.dateEnd >= from) && (to == null || b.dateStart <= to) &&
                    (c.q("propertyId") ?: b.propertyId) == b.propertyId &&
                    (c.q("channel").let { it == null || it == b.channel || it == b.key.raw }) &&
                    (c.q("status") ?: b.status) == b.status
            }.sortedByDescending { it.dateStart }
            val page = c.q("page")?.toIntOrNull() ?: 1
            val size = c.s.bookingsPageSize
            val rows = list.drop((page - 1) * size).take(size).map(c.s::row)
            ok(BookingsResponse.serializer(), BookingsResponse(rows, list.size, page))
        }
        r.get("$API/bookings/{id}") { c -> ok(BookingDetailDTO.serializer(), detail(c.s, c.s.booking(c.org(), c.p("id")))) }
        r.post("$API/bookings") { c -> create(c) }
        r.post("$API/bookings/{id}/confirm") { c ->
            val b = c.s.booking(c.org(), c.p("id"))
            if (b.status == "cancelled") throw Fail(422, "La prenotazione è annullata.")
            b.status = "confirmed"
            okFlag()
        }
        r.post("$API/bookings/{id}/cancel") { c ->
            val b = c.s.booking(c.org(), c.p("id"))
            b.status = "cancelled"
            // The reason, when given, is added to the internal notes.
            c.body(CancelBookingBody.serializer()).reason?.let { b.notes = listOfNotNull(b.notes, it).joinToString("\n") }
            okFlag()
        }
        r.post("$API/bookings/{id}/paid") { c ->
            c.s.booking(c.org(), c.p("id")).paymentStatus = "paid"
            okFlag()
        }
        r.put("$API/bookings/{id}/notes") { c ->
            c.s.booking(c.org(), c.p("id")).notes = c.body(BookingNotesBody.serializer()).notes
            okFlag()
        }
        r.post("$API/bookings/{id}/guest-chat") { c -> guestChat(c) }
        r.patch("$API/bookings/{id}/ops") { c ->
            val b = c.s.booking(c.org(), c.p("id"))
            val patch = c.json().let { kotlinx.serialization.json.JsonObject(it + ("updatedAt" to JsonPrimitive(nowIso()))) }
            b.ops = merge(StayOpsDTO.serializer(), b.ops ?: StayOpsDTO(), patch)
            ok(StayOpsResponse.serializer(), StayOpsResponse(b.ops!!))
        }
        r.get("$API/bookings/{id}/guests") { c ->
            val b = c.s.booking(c.org(), c.p("id"))
            ok(StayGuestsResponse.serializer(), StayGuestsResponse(b.guests ?: 1, b.guestRows))
        }
        r.post("$API/bookings/{id}/guests/verify") { c ->
            val b = c.s.booking(c.org(), c.p("id"))
            val verified = c.body(VerifyGuestsBody.serializer()).verified
            b.guestRows = b.guestRows.map { it.copy(verified = verified) }
            ok(OkResponse.serializer(), OkResponse(true))
        }
        r.get("$API/today") { c -> today(c) }
        r.get("$API/calendar") { c -> calendar(c) }
        r.post("$API/availability") { c -> availability(c) }
    }

    private fun detail(s: Store, b: Booking) = s.row(b).let { r ->
        BookingDetailDTO(
            r.id, r.propertyId, r.propertyTitle, r.channel, r.source, r.guestName, r.dateStart, r.dateEnd, r.nights,
            r.guests, r.priceTotal, r.status, b.guestEmail, b.guestPhone, b.confirmationCode, b.reservationUrl,
            b.notes, b.paymentStatus,
        )
    }

    private fun create(c: Call): Reply {
        val org = c.org()
        val body = c.body(CreateBookingBody.serializer())
        val p = c.s.property(org, body.propertyId)
        if (body.guestName.isBlank()) throw Fail(422, "Il nome dell'ospite è obbligatorio.")
        val start = runCatching { LocalDate.parse(body.dateStart) }.getOrNull()
        val end = runCatching { LocalDate.parse(body.dateEnd) }.getOrNull()
        if (start == null || end == null || !end.isAfter(start)) throw Fail(422, "Date non valide.")
        if (c.s.bookings.any { it.propertyId == p.id && it.active && it.dateStart < body.dateEnd && it.dateEnd > body.dateStart }) {
            throw Fail(422, "L'alloggio è già occupato in quelle date.")
        }
        val b = Booking(
            id = c.s.newId("b"), propertyId = p.id, channel = "direct", source = "gest", guestName = body.guestName.trim(),
            guestEmail = body.guestEmail, guestPhone = body.guestPhone, dateStart = body.dateStart, dateEnd = body.dateEnd,
            guests = body.guests, priceTotal = body.priceTotal, notes = body.notes, createdAt = nowIso(),
        )
        c.s.bookings += b
        return ok(CreateBookingResponse.serializer(), CreateBookingResponse(true, b.id))
    }

    private fun guestChat(c: Call): Reply {
        val b = c.s.booking(c.org(), c.p("id"))
        val conv = c.s.conversations.firstOrNull { it.bookingId == b.id }
            ?: Conversation(c.s.newId("c"), b.propertyId, b.id, b.guestName, nowIso()).also { c.s.conversations += it }
        val url = "${c.base}/chat/${conv.id}"
        val name = b.guestName?.substringBefore(' ') ?: ""
        val text = "Ciao $name, per ogni necessità durante il soggiorno a ${c.s.propertyOf(b).title} scrivimi qui: $url"
        return ok(GuestChatLinkDTO.serializer(), GuestChatLinkDTO(conv.id, url, b.guestLanguage ?: "it", text))
    }

    private fun today(c: Call): Reply {
        val org = c.org()
        val d = c.q("date")?.let(::date) ?: today()
        val ds = d.toString()
        val act = c.s.bookings(org).filter { it.active }.sortedBy { it.dateStart }
        val arrivals = act.filter { it.dateStart == ds }
        val departures = act.filter { it.dateEnd == ds }
        val inHouse = act.filter { it.dateStart < ds && it.dateEnd > ds }
        val upcoming = act.filter { it.dateStart > ds && it.dateStart <= d.plusDays(7).toString() }
        val shown = (arrivals + departures + inHouse + upcoming).distinct()
        val ids = c.s.props(org).map { it.id }
        val errors = c.s.channels.filter { it.propertyId in ids && it.syncStatus == "error" }.map {
            SyncErrorDTO(it.propertyId, c.s.properties.first { p -> p.id == it.propertyId }.title, it.platform, it.syncError, it.lastSyncAt)
        }
        val channel = shown.filter { it.key != ChannelKey.Direct }.associate { b ->
            b.id to ChannelStayDTO(
                b.guestName, b.guestPhone, b.guestEmail, b.guestLanguage, b.guestCountry, b.arrivalTime,
                b.adults, b.children, null, b.requests, b.confirmationCode,
            )
        }
        val tax = shown.associate { b ->
            val t = c.s.propertyOf(b).tax(b)
            b.id to CityTaxDTO(t.amount, t.collectedBy, t.configured, t.taxed, t.taxedNights, t.exempt, t.estimated)
        }
        val dto = TodayDTO(
            ds, arrivals.map(c.s::row), departures.map(c.s::row), inHouse.map(c.s::row), errors, upcoming.map(c.s::row),
            shown.mapNotNull { b -> b.ops?.let { b.id to it } }.toMap(), channel, tax,
        )
        return ok(TodayDTO.serializer(), dto)
    }

    private fun range(c: Call): Pair<LocalDate, LocalDate> {
        val from = c.q("from")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val to = c.q("to")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        if (from == null || to == null || to.isBefore(from)) throw Fail(422, "Intervallo di date non valido.")
        return from to to
    }

    private fun calendar(c: Call): Reply {
        val org = c.org()
        val (from, to) = range(c)
        val props = c.s.props(org).map { p ->
            val days = days(from, to).map { d ->
                val own = p.days.firstOrNull { it.date == d.toString() }
                CalendarDayDTO(
                    d.toString(), own?.isAvailable ?: true, own?.price ?: p.listing.pricePerNight,
                    own?.minStay ?: p.listing.minStay, own?.source ?: "gest",
                )
            }
            val bookings = c.s.bookings.filter { it.propertyId == p.id && it.dateStart <= to.toString() && it.dateEnd >= from.toString() }
                .map { b ->
                    CalendarBookingDTO(
                        b.id, ChronoUnit.DAYS.between(from, date(b.dateStart)).toInt(), b.nights, b.guestName ?: b.channel,
                        b.key, b.dateStart, b.dateEnd, b.guestName, b.priceTotal, b.reservationUrl, b.guestPhone,
                        b.guestEmail, b.status,
                    )
                }
            CalendarPropertyDTO(p.id, p.title, days, bookings)
        }
        return ok(CalendarResponse.serializer(), CalendarResponse(from.toString(), to.toString(), props))
    }

    private fun availability(c: Call): Reply {
        val org = c.org()
        val b = c.body(AvailabilityBody.serializer())
        val from = runCatching { LocalDate.parse(b.from) }.getOrNull()
        val to = runCatching { LocalDate.parse(b.to) }.getOrNull()
        if (from == null || to == null || to.isBefore(from) || b.propertyIds.isEmpty()) throw Fail(422, "Dati non validi.")
        val props = b.propertyIds.map { c.s.property(org, it) }
        var affected = 0
        for (p in props) for (d in days(from, to)) {
            val old = p.days.firstOrNull { it.date == d.toString() }
            old?.let(p.days::remove)
            p.days += CalendarDayDTO(
                d.toString(),
                b.isAvailable ?: old?.isAvailable ?: true,
                if (b.resetPrice == true) null else b.price ?: old?.price,
                b.minStay ?: old?.minStay,
                if (b.isAvailable != null) "gest" else old?.source ?: "gest",
            )
            affected++
        }
        return ok(AvailabilityResponse.serializer(), AvailabilityResponse(affected))
    }
}
