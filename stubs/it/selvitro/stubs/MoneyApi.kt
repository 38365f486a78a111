/**
 * API stand-in (not part of the app), money area: earnings, overview with its home block,
 * accounting and its settings, city-tax report/status/send, management config and statement.
 * Everything is summed from the stored bookings (a stay counts in the period of its arrival day),
 * properties and settings.
 */
package it.selvitro.stubs

import it.selvitro.gest.data.model.AccountingChannelTotalsDTO
import it.selvitro.gest.data.model.AccountingCostsDTO
import it.selvitro.gest.data.model.AccountingDTO
import it.selvitro.gest.data.model.AccountingOkDTO
import it.selvitro.gest.data.model.AccountingPropertyDTO
import it.selvitro.gest.data.model.AccountingRowDTO
import it.selvitro.gest.data.model.AccountingRuleDTO
import it.selvitro.gest.data.model.AccountingTotalsDTO
import it.selvitro.gest.data.model.BestChannelDTO
import it.selvitro.gest.data.model.ChannelEarningsDTO
import it.selvitro.gest.data.model.ChannelKey
import it.selvitro.gest.data.model.ChannelPerformanceDTO
import it.selvitro.gest.data.model.CityTaxReportResponse
import it.selvitro.gest.data.model.CityTaxSendBody
import it.selvitro.gest.data.model.CityTaxStatusBody
import it.selvitro.gest.data.model.EarningsDTO
import it.selvitro.gest.data.model.ManagementConfigDTO
import it.selvitro.gest.data.model.MonthlyEarningsDTO
import it.selvitro.gest.data.model.MonthlyStatementDTO
import it.selvitro.gest.data.model.OccupancyCountDTO
import it.selvitro.gest.data.model.OkResponse
import it.selvitro.gest.data.model.OverviewBookingSourcesDTO
import it.selvitro.gest.data.model.OverviewBookingsCountDTO
import it.selvitro.gest.data.model.OverviewChannelPlatformDTO
import it.selvitro.gest.data.model.OverviewChannelsCountDTO
import it.selvitro.gest.data.model.OverviewDTO
import it.selvitro.gest.data.model.OverviewHomeDTO
import it.selvitro.gest.data.model.OverviewHomeDayDTO
import it.selvitro.gest.data.model.OverviewHomeGuestDTO
import it.selvitro.gest.data.model.OverviewHomePropertyDTO
import it.selvitro.gest.data.model.OverviewHomeRevenueDTO
import it.selvitro.gest.data.model.OverviewHomeUnpricedDTO
import it.selvitro.gest.data.model.OverviewOccupancyDTO
import it.selvitro.gest.data.model.OverviewOccupancyNext90DTO
import it.selvitro.gest.data.model.OverviewPropertiesCountDTO
import it.selvitro.gest.data.model.OverviewRecentBookingDTO
import it.selvitro.gest.data.model.OverviewSyncRowDTO
import it.selvitro.gest.data.model.OverviewTodayCountDTO
import it.selvitro.gest.data.model.PropertyEarningsDTO
import it.selvitro.gest.data.model.PropertyStatementConfigDTO
import it.selvitro.gest.data.model.StatementRowDTO
import it.selvitro.gest.data.model.StatementTotalsDTO
import it.selvitro.gest.data.model.gestJson
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject

object MoneyApi {
    fun routes(r: Router) {
        r.get("$API/earnings") { c -> earnings(c) }
        r.get("$API/overview") { c -> overview(c) }
        r.get("$API/accounting") { c -> accounting(c) }
        r.patch("$API/accounting/settings") { c ->
            val b = c.json()
            val p = c.s.property(c.org(), b.str("propertyId") ?: throw Fail(422, "propertyId mancante."))
            runCatching {
                val costs = gestJson.decodeFromJsonElement(AccountingCostsDTO.serializer(), b["costs"] ?: JsonObject(emptyMap()))
                // The settings form sends an empty office email as "": kept as unset.
                p.costs = costs.copy(cityTaxOfficeEmail = costs.cityTaxOfficeEmail?.trim()?.ifEmpty { null })
                p.rules = gestJson.decodeFromJsonElement(ListSerializer(AccountingRuleDTO.serializer()), b["rules"]!!)
            }.onFailure { throw Fail(422, "Impostazioni non valide.") }
            ok(AccountingOkDTO.serializer(), AccountingOkDTO(true))
        }
        r.get("$API/city-tax") { c ->
            val org = c.org()
            val month = month(c.q("month"))
            val list = c.s.props(org).map { cityTax(c.s, it, month) }
            ok(CityTaxReportResponse.serializer(), CityTaxReportResponse(month.toString(), list))
        }
        r.post("$API/city-tax/status") { c ->
            val b = c.body(CityTaxStatusBody.serializer())
            val p = c.s.property(c.org(), b.propertyId)
            val m = month(b.month).toString()
            val old = p.cityTaxStatus[m] ?: CityTaxReportResponse.Status()
            p.cityTaxStatus[m] = old.copy(
                sentAt = b.sent?.let { if (it) old.sentAt ?: nowIso() else null } ?: old.sentAt,
                sentTo = if (b.sent == false) null else old.sentTo,
                paidAt = b.paid?.let { if (it) old.paidAt ?: nowIso() else null } ?: old.paidAt,
            )
            ok(OkResponse.serializer(), OkResponse(true))
        }
        r.post("$API/city-tax/send") { c ->
            val b = c.body(CityTaxSendBody.serializer())
            val p = c.s.property(c.org(), b.propertyId)
            val to = p.costs.cityTaxOfficeEmail ?: throw Fail(422, "Imposta prima l'email dell'ufficio tributi.")
            val m = month(b.month)
            println("[api-stub] city tax $m of ${p.title} sent to $to: due ${cityTax(c.s, p, m).due}")
            val old = p.cityTaxStatus[m.toString()] ?: CityTaxReportResponse.Status()
            p.cityTaxStatus[m.toString()] = old.copy(sentAt = nowIso(), sentTo = to)
            ok(OkResponse.serializer(), OkResponse(true))
        }
        r.get("$API/management/statement") { c -> statement(c) }
        r.patch("$API/management/{id}") { c ->
            val p = c.s.property(c.org(), c.p("id"))
            p.management = merge(ManagementConfigDTO.serializer(), p.management, c.json())
            okFlag()
        }
    }

    private fun month(raw: String?): YearMonth =
        raw?.let { runCatching { YearMonth.parse(it) }.getOrNull() } ?: throw Fail(422, "Mese non valido.")

    private fun price(l: List<Booking>) = l.sumOf { it.priceTotal ?: 0.0 }

    private fun earnings(c: Call): Reply {
        val y = c.q("year")?.toIntOrNull() ?: today().year
        // As the page says and its booking presets filter: confirmed bookings only.
        val bs = c.s.bookings(c.org()).filter { it.status == "confirmed" && date(it.dateStart).year == y }
        val dto = EarningsDTO(
            y, price(bs), bs.size, bs.sumOf { it.nights },
            (1..12).map { m -> MonthlyEarningsDTO(m, price(bs.filter { date(it.dateStart).monthValue == m })) },
            bs.groupBy { it.propertyId }.map { (id, l) ->
                PropertyEarningsDTO(id, c.s.propertyOf(l[0]).title, price(l), l.size, l.sumOf { it.nights })
            },
            bs.groupBy { it.key }.map { (k, l) -> ChannelEarningsDTO(k, price(l), l.size, l.sumOf { it.nights }) },
        )
        return ok(EarningsDTO.serializer(), dto)
    }

    /** Nights booked and blocked over [n] days from [from]. */
    private fun occupancy(ps: List<Property>, act: List<Booking>, from: LocalDate, n: Int): OccupancyCountDTO {
        var booked = 0
        var blocked = 0
        val byChannel = mutableMapOf<String, Int>()
        for (d in days(from, from.plusDays(n - 1L))) for (p in ps) {
            val b = act.firstOrNull { it.propertyId == p.id && it.covers(d) }
            if (b != null) {
                booked++
                byChannel.merge(b.key.raw, 1, Int::plus)
            } else if (p.days.any { it.date == d.toString() && !it.isAvailable }) blocked++
        }
        return OccupancyCountDTO(booked, blocked, ps.size * n, byChannel)
    }

    private fun overview(c: Call): Reply {
        val org = c.org()
        val t = today()
        val ts = t.toString()
        val props = c.s.props(org)
        val all = c.s.bookings(org)
        val act = all.filter { it.active }
        val yearB = act.filter { date(it.dateStart).year == t.year }
        val priced = yearB.filter { it.priceTotal != null }
        val ids = props.map { it.id }
        val chans = c.s.channels.filter { it.propertyId in ids }
        val runs = c.s.syncRuns.filter { it.propertyId in ids }.sortedByDescending { it.createdAt }
        fun between(from: LocalDate, to: LocalDate) = act.filter { it.dateStart >= from.toString() && it.dateStart <= to.toString() }
        val ytd = between(t.withDayOfYear(1), t)
        val unpriced = yearB.filter { it.priceTotal == null }
        val next90 = occupancy(props, act, t, 90)
        val home = OverviewHomeDTO(
            revenue = OverviewHomeRevenueDTO(
                month = price(between(t.withDayOfMonth(1), t.withDayOfMonth(t.lengthOfMonth()))),
                yearToDate = price(ytd),
                lastYearToDate = price(between(t.minusYears(1).withDayOfYear(1), t.minusYears(1))),
                booked = price(between(t.plusDays(1), t.withDayOfYear(t.lengthOfYear()))),
                adr = ytd.filter { it.priceTotal != null }.let { l -> l.sumOf { it.nights }.let { n -> if (n > 0) price(l) / n else 0.0 } },
                unpriced = OverviewHomeUnpricedDTO(
                    unpriced.size, unpriced.sumOf { it.nights },
                    unpriced.groupingBy { it.channel }.eachCount().maxByOrNull { it.value }?.key,
                ),
            ),
            next7 = (0L..6L).map { i ->
                val d = t.plusDays(i)
                OverviewHomeDayDTO(
                    d.toString(), act.count { it.dateStart == d.toString() }, act.count { it.dateEnd == d.toString() },
                    props.count { p -> act.any { it.propertyId == p.id && it.covers(d) } }, props.size,
                )
            },
            properties = props.map { p ->
                val mine = act.filter { it.propertyId == p.id }
                val year = mine.filter { it in yearB }
                val o30 = occupancy(listOf(p), act, t, 30)
                val guest = mine.filter { it.dateEnd > ts }.minByOrNull { it.dateStart }
                OverviewHomePropertyDTO(
                    p.id, price(year), year.size, year.count { it.priceTotal == null }, o30.booked, o30.blocked,
                    today = when {
                        mine.any { it.dateStart == ts } && mine.any { it.dateEnd == ts } -> "turnover"
                        mine.any { it.dateStart == ts } -> "arrival"
                        mine.any { it.dateEnd == ts } -> "departure"
                        mine.any { it.covers(t) } -> "occupied"
                        p.days.any { it.date == ts && !it.isAvailable } -> "blocked"
                        else -> "free"
                    },
                    nextArrival = mine.filter { it.dateStart > ts }.minOfOrNull { it.dateStart },
                    syncError = chans.any { it.propertyId == p.id && it.syncStatus == "error" },
                    guest = guest?.let {
                        OverviewHomeGuestDTO(
                            it.id, it.dateStart <= ts, it.guestName, it.guestPhone, it.guestEmail,
                            it.dateStart, it.dateEnd, it.guests, it.source ?: it.channel,
                        )
                    },
                )
            },
            occupancy = OverviewOccupancyDTO(
                horizons = listOf(30, 60, 90).map { n ->
                    occupancy(props, act, t, n).let { OverviewOccupancyDTO.Horizon(n, it.booked, it.blocked, it.total, it.byChannel) }
                },
                months = (0L..2L).map { i ->
                    val m = YearMonth.from(t).plusMonths(i)
                    occupancy(props, act, m.atDay(1), m.lengthOfMonth()).let {
                        OverviewOccupancyDTO.Month(m.toString(), m.lengthOfMonth(), it.booked, it.blocked, it.total, it.byChannel)
                    }
                },
                properties = props.map { p ->
                    OverviewOccupancyDTO.Property(
                        p.id, p.title, occupancy(listOf(p), act, t, 30), occupancy(listOf(p), act, t, 60), occupancy(listOf(p), act, t, 90),
                    )
                },
            ),
        )
        val dto = OverviewDTO(
            year = t.year,
            revenueYear = price(yearB),
            bookings = OverviewBookingsCountDTO(all.count { it.status == "confirmed" }, all.count { it.status == "pending" }),
            properties = OverviewPropertiesCountDTO(),
            channels = OverviewChannelsCountDTO(
                chans.count { it.enabled }, chans.count { it.syncStatus == "error" },
                chans.groupBy { it.platform }.map { (pl, l) ->
                    OverviewChannelPlatformDTO(pl, l.size, l.count { it.syncStatus == "error" }, l.count { it.syncStatus == "pending" })
                },
            ),
            today = OverviewTodayCountDTO(act.count { it.dateStart == ts }, act.count { it.dateEnd == ts }),
            recentBookings = all.sortedByDescending { it.createdAt ?: it.dateStart }.take(5).map {
                OverviewRecentBookingDTO(
                    it.id, it.propertyId, c.s.propertyOf(it).title, it.guestName, it.dateStart, it.dateEnd, it.key, it.priceTotal, it.status,
                )
            },
            recentSyncs = runs.take(5).map {
                OverviewSyncRowDTO(
                    it.id, it.propertyId, c.s.properties.first { p -> p.id == it.propertyId }.title, it.platform, it.status,
                    it.eventsFound, it.bookingsCreated, it.bookingsCancelled, it.errorMessage, it.durationMs, it.createdAt,
                )
            },
            occupancyNext90 = OverviewOccupancyNext90DTO(
                if (next90.total > 0) next90.booked * 100 / next90.total else 0, next90.total, next90.booked,
            ),
            avgBookingValue = if (priced.isEmpty()) 0.0 else price(priced) / priced.size,
            bookingSources = yearB.groupingBy { it.key }.eachCount().let {
                OverviewBookingSourcesDTO(it[ChannelKey.Airbnb] ?: 0, it[ChannelKey.Booking] ?: 0, it[ChannelKey.Direct] ?: 0, it[ChannelKey.Other] ?: 0)
            },
            home = home,
        )
        return ok(OverviewDTO.serializer(), dto)
    }

    /**
     * One booking's accounting row. A condition left unset is named in `missing` with the page's
     * key and its amount stays null, never estimated: the net needs the gross, the channel's
     * commission and VAT, the management and the cleaning; what the channel pays out also needs
     * its withholding. City tax stays out of the net.
     */
    private fun accountingRow(p: Property, b: Booking): AccountingRowDTO {
        val rule = p.rule(b.channel)
        val cost = p.costs
        val fromChannel = b.key != ChannelKey.Direct
        val l = b.priceTotal
        val pct = if (fromChannel) rule?.commissionPercent else 0.0
        val vatOn = if (fromChannel) rule?.commissionVat else false
        val withholdingPct = if (fromChannel) rule?.withholdingPercent else 0.0
        val commission = l?.let { lo -> pct?.let { lo * it / 100 } }
        val vat = commission?.let { c -> vatOn?.let { if (it) c * 0.22 else 0.0 } }
        val management = cost.managementPercent?.let { mp ->
            val base = if (cost.managementBase == "netto") vat?.let { l!! - commission!! - it } else l
            base?.let { it * mp / 100 }
        }
        val net = if (vat != null && management != null && cost.cleaningCost != null) l!! - commission!! - vat - management - cost.cleaningCost!! else null
        val withholding = l?.let { lo -> withholdingPct?.let { lo * it / 100 } }
        val tax = p.tax(b)
        return AccountingRowDTO(
            bookingId = b.id, channel = b.channel, guestName = b.guestName, dateStart = b.dateStart, dateEnd = b.dateEnd,
            nights = b.nights, lordo = l, commission = commission, commissionFromChannel = fromChannel, commissionVat = vat,
            management = management, cleaning = cost.cleaningCost, net = net, withholding = withholding,
            received = if (vat != null && withholding != null) l!! - (if (fromChannel) commission!! + vat else 0.0) - withholding else null,
            cityTax = tax.amount, cityTaxCollectedBy = tax.collectedBy,
            missing = listOfNotNull(
                "importo".takeIf { l == null },
                "commissione canale".takeIf { pct == null },
                "IVA commissione".takeIf { vatOn == null },
                "ritenuta".takeIf { withholdingPct == null },
                "gestione".takeIf { cost.managementPercent == null },
                "pulizia".takeIf { cost.cleaningCost == null },
                "tassa di soggiorno".takeIf { cost.cityTaxAdultNight == null },
            ),
        )
    }

    /**
     * Totals of [rows]: the gross and net of the rows whose net is known, the gross of the priced
     * ones left out for missing conditions. With [fixed] costs applying ([withFixed]) but unset,
     * the net is unknown.
     */
    private fun totals(rows: List<AccountingRowDTO>, fixed: Double?, withFixed: Boolean): AccountingTotalsDTO {
        fun sum(f: (AccountingRowDTO) -> Double?) = rows.sumOf { f(it) ?: 0.0 }
        val counted = rows.filter { it.net != null }
        return AccountingTotalsDTO(
            bookings = rows.size, nights = rows.sumOf { it.nights }, complete = counted.size,
            lordo = counted.sumOf { it.lordo!! }, commission = sum { it.commission }, commissionVat = sum { it.commissionVat },
            management = sum { it.management }, cleaning = sum { it.cleaning }, fixedCosts = fixed,
            net = if (withFixed && fixed == null) null else counted.sumOf { it.net!! } - (fixed ?: 0.0),
            withholding = sum { it.withholding }, received = sum { it.received },
            cityTaxToRemit = sum { if (it.cityTaxCollectedBy != "ota") it.cityTax else null },
            cityTaxByChannel = sum { if (it.cityTaxCollectedBy == "ota") it.cityTax else null },
            lordoExcluded = rows.filter { it.net == null }.sumOf { it.lordo ?: 0.0 }, unpriced = rows.count { it.lordo == null },
            missing = rows.flatMap { it.missing }.groupingBy { it }.eachCount(),
        )
    }

    private fun performance(rows: List<AccountingRowDTO>, cancelled: List<Booking>): List<ChannelPerformanceDTO> {
        val allNights = rows.sumOf { it.nights }
        return (rows.map { it.channel } + cancelled.map { it.channel }).distinct().map { ch ->
            val r = rows.filter { it.channel == ch }
            val cx = cancelled.count { it.channel == ch }
            val priced = r.filter { it.lordo != null }
            val complete = r.filter { it.net != null }
            val nights = r.sumOf { it.nights }
            val pricedNights = priced.sumOf { it.nights }
            val revenue = priced.sumOf { it.lordo!! }
            val netNights = complete.sumOf { it.nights }
            ChannelPerformanceDTO(
                ch, r.size, nights, if (allNights > 0) nights.toDouble() / allNights else 0.0, cx,
                if (r.size + cx > 0) cx.toDouble() / (r.size + cx) else null,
                if (r.isNotEmpty()) nights.toDouble() / r.size else null,
                priced.size, pricedNights, revenue, if (pricedNights > 0) revenue / pricedNights else null,
                complete.size, netNights, if (netNights > 0) complete.sumOf { it.net ?: 0.0 } / netNights else null,
            )
        }
    }

    private fun accounting(c: Call): Reply {
        val org = c.org()
        val from = c.q("from")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val to = c.q("to")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        if (from == null || to == null || to.isBefore(from)) throw Fail(422, "Intervallo di date non valido.")
        val months = ChronoUnit.MONTHS.between(YearMonth.from(from), YearMonth.from(to)) + 1
        val props = c.s.props(org).filter { p -> c.q("propertyId")?.let { it == p.id } ?: true }
        val inRange = c.s.bookings.filter { it.dateStart >= from.toString() && it.dateStart <= to.toString() }
        val allRows = mutableListOf<AccountingRowDTO>()
        val allCancelled = mutableListOf<Booking>()
        // Unknown as soon as one property's fixed costs are unset.
        var fixedAll: Double? = 0.0
        val list = props.map { p ->
            val mine = inRange.filter { it.propertyId == p.id }
            val cancelled = mine.filter { !it.active }
            val rows = mine.filter { it.active }.sortedBy { it.dateStart }.map { accountingRow(p, it) }
            val fixed = p.costs.monthlyFixedCost?.let { it * months }
            fixedAll = fixed?.let { f -> fixedAll?.plus(f) }
            allRows += rows
            allCancelled += cancelled
            val perf = performance(rows, cancelled)
            val best = perf.filter { it.netPerNight != null }.maxByOrNull { it.netPerNight!! }?.let { BestChannelDTO(it.channel, "netto") }
                ?: perf.filter { it.adr != null }.maxByOrNull { it.adr!! }?.let { BestChannelDTO(it.channel, "lordo") }
            AccountingPropertyDTO(
                p.id, p.title, p.costs, p.rules,
                rows.groupBy { it.channel }.map { (ch, l) -> AccountingChannelTotalsDTO(ch, totals(l, null, false)) },
                totals(rows, fixed, true), perf, best, rows,
            )
        }
        val dto = AccountingDTO(
            from.toString(), to.toString(), list, totals(allRows, fixedAll, true), performance(allRows, allCancelled),
        )
        return ok(AccountingDTO.serializer(), dto)
    }

    /** One property's city-tax report for [month]. */
    fun cityTax(s: Store, p: Property, month: YearMonth): CityTaxReportResponse.Property {
        val stays = s.bookings.filter { it.propertyId == p.id && it.active && it.dateStart.startsWith(month.toString()) }
            .sortedBy { it.dateStart }
        val taxes = stays.map { p.tax(it) }
        val rows = stays.zip(taxes) { b, t ->
            CityTaxReportResponse.Row(
                b.id, b.guestName ?: "Ospite", b.guestCountry, b.dateStart, b.dateEnd, b.channel,
                CityTaxReportResponse.Tax(t.configured, t.taxed, t.exempt, t.nights, t.taxedNights, t.amount, t.estimated),
                t.collectedBy, b.ops?.cityTaxCollected == true,
            )
        }
        val cost = p.costs
        return CityTaxReportResponse.Property(
            p.id, p.title,
            CityTaxReportResponse.Settings(cost.cityTaxAdultNight, cost.cityTaxMaxNights, cost.cityTaxExemptUnderAge, cost.cityTaxOfficeEmail),
            rows,
            due = taxes.filter { it.collectedBy != "ota" }.sumOf { it.amount ?: 0.0 },
            otaCollected = taxes.filter { it.collectedBy == "ota" }.sumOf { it.amount ?: 0.0 },
            taxedPresences = taxes.sumOf { it.taxed * it.taxedNights },
            exempt = taxes.sumOf { it.exempt },
            estimated = taxes.count { it.estimated },
            status = p.cityTaxStatus[month.toString()] ?: CityTaxReportResponse.Status(),
        )
    }

    private fun statement(c: Call): Reply {
        val org = c.org()
        val month = month(c.q("month"))
        val props = c.s.props(org).filter { p -> c.q("propertyId")?.let { it == p.id } ?: true }
        val rows = props.flatMap { p ->
            val cfg = p.management
            c.s.bookings.filter { it.propertyId == p.id && it.active && it.dateStart.startsWith(month.toString()) }
                .sortedBy { it.dateStart }.map { b ->
                    // As the page states: deductions = channel fee + withholding, both on the gross;
                    // the commission on the base set; an amount whose parameters are unset stays null.
                    val lordo = b.priceTotal
                    val fee = cfg.channelFeePercent
                    val withholding = cfg.taxWithholdingPercent
                    val detrazioni = if (lordo != null && fee != null && withholding != null) lordo * (fee + withholding) / 100 else null
                    val netto = detrazioni?.let { lordo!! - it }
                    val base = when (cfg.commissionBase) {
                        "lordo" -> lordo
                        "netto" -> netto
                        else -> null
                    }
                    val commissione = cfg.commissionPercent?.let { pct -> base?.let { it * pct / 100 } }
                    val quotaHost = netto?.let { n -> commissione?.let { n - it } }
                    val people = b.adults ?: b.guests ?: 1
                    StatementRowDTO(
                        b.id, p.id, p.title, b.guestName, b.dateStart, b.dateEnd, b.nights, lordo, detrazioni, netto,
                        commissione, quotaHost, cfg.cityTaxAdultNight?.let { it * people * b.nights },
                    )
                }
        }
        fun sum(f: (StatementRowDTO) -> Double?) = rows.mapNotNull(f).takeIf { it.isNotEmpty() }?.sum()
        val totals = StatementTotalsDTO(
            sum { it.lordo }, sum { it.detrazioni }, sum { it.netto }, sum { it.commissione }, sum { it.quotaHost },
            sum { it.cityTax }, rows.size, rows.sumOf { it.nights },
        )
        val dto = MonthlyStatementDTO(
            month.toString(), month.atDay(1).toString(), month.atEndOfMonth().toString(), c.q("propertyId"), rows, totals,
            props.map { PropertyStatementConfigDTO(it.id, it.title, it.management) },
        )
        return ok(MonthlyStatementDTO.serializer(), dto)
    }
}
