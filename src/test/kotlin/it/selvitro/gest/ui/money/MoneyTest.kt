/*
 * Tests the money view models and their pure helpers against LoopbackApi. Replies are scripted per
 * method and path in server.replies, and every request is recorded as text. Each test calls the
 * view model, then waits with idleUntil or runs inside runBlocking. It checks both the resulting
 * state and the recorded requests through seen. The server is stopped after every test.
 */
package it.selvitro.gest.ui.money

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import it.selvitro.gest.data.model.AccountingSettingsBody
import it.selvitro.gest.data.model.CityTaxReportResponse
import it.selvitro.gest.data.model.ManagementConfigDTO
import it.selvitro.gest.data.model.PropertyStatementConfigDTO
import it.selvitro.gest.testing.LoopbackApi
import it.selvitro.gest.testing.idleUntil
import it.selvitro.gest.ui.accounting.AccountingViewModel
import it.selvitro.gest.ui.accounting.CostsForm
import it.selvitro.gest.ui.accounting.RuleForm
import it.selvitro.gest.ui.accounting.rulesToSave
import it.selvitro.gest.ui.citytax.ChipTone
import it.selvitro.gest.ui.citytax.CityTaxViewModel
import it.selvitro.gest.ui.citytax.statusChip
import it.selvitro.gest.ui.components.GestLoadState
import it.selvitro.gest.ui.earnings.EarningsViewModel
import it.selvitro.gest.ui.management.ManagementViewModel
import it.selvitro.gest.ui.management.YearMonth
import it.selvitro.gest.ui.management.configSheetSave
import it.selvitro.gest.ui.management.parseDecimal
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The money pages' rules and error paths, their view models against a loopback server. */
@RunWith(RobolectricTestRunner::class)
class MoneyTest {
    /**
     * A new server for each test instance. Its requests list is read under its own lock in seen.
     */
    private val server = LoopbackApi()

    @After
    fun stop() = server.stop()

    /**
     * Filters inside the list's lock, so a request recorded concurrently cannot disturb the
     * iteration.
     */
    private fun seen(prefix: String) = synchronized(server.requests) { server.requests.filter { it.startsWith(prefix) } }

    @Test
    fun `accounting settings leave out an untouched channel, truncate the nights, and a refusal comes back as its message`() = runBlocking {
        val vm = AccountingViewModel(server.api(), "p1")
        val body = AccountingSettingsBody(
            "p1",
            CostsForm(cityTaxMaxNights = "2,9").toCosts(),
            rulesToSave(mapOf("airbnb" to RuleForm(commission = "15", vat = "si"), "booking" to RuleForm()), emptyList()),
        )
        server.replies["PATCH accounting/settings"] = 200 to """{"ok":true}"""
        // saveSettings returns null on success and the server's error text on a refusal.
        assertNull(vm.saveSettings(body))
        val sent = seen("PATCH accounting/settings").single()
        assertTrue(sent, sent.contains(""""cityTaxMaxNights":2""") && sent.contains(""""commissionVat":true"""))
        assertFalse(sent, sent.contains("\"booking\""))

        server.replies["PATCH accounting/settings"] = 422 to """{"error":"Percentuale non valida"}"""
        assertEquals("Percentuale non valida", vm.saveSettings(body))
    }

    @Test
    fun `earnings load the year beside last year, and a failed comparison or refresh keeps what is shown`() {
        // A minimal earnings reply for year y with the given total and empty breakdowns.
        fun year(y: Int, total: Int) = 200 to
            """{"year":$y,"total":$total,"bookings":4,"nights":10,"byMonth":[],"byProperty":[],"byChannel":[]}"""
        server.replies["GET earnings?year=2025"] = year(2025, 1200)
        // The previous year fails on the first load: the current year still loads, and
        // previousYearTotal stays null.
        server.replies["GET earnings?year=2024"] = 500 to ""
        val vm = EarningsViewModel(server.api(), 2025)
        vm.start()
        // Waits until the previous-year request has been seen, then idles the main looper once
        // more so its failure is handled before asserting.
        idleUntil { vm.state == GestLoadState.Loaded && seen("GET earnings?year=2024").isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1200.0, vm.data!!.total, 0.0)
        assertNull(vm.previousYearTotal)

        // Now the roles swap: the current year fails with a message, and the previous year answers
        // 1000.
        server.replies["GET earnings?year=2025"] = 500 to """{"error":"Servizio non disponibile"}"""
        server.replies["GET earnings?year=2024"] = year(2024, 1000)
        vm.refresh()
        idleUntil { !vm.isRefreshing }
        // The failed refresh keeps Loaded and the old total and shows the error text, yet the
        // comparison still updates to 1000.
        assertEquals(GestLoadState.Loaded, vm.state)
        assertEquals(1200.0, vm.data!!.total, 0.0)
        assertEquals("Servizio non disponibile", vm.refreshErrorMessage)
        assertEquals(1000.0, vm.previousYearTotal!!, 0.0)
    }

    /**
     * A one-property report whose defaults are a rate of 2.0, one row with 6.0 due, and no sent or
     * paid mark. The parameters remove the rate, change the row count or set the marks.
     */
    private fun property(rate: Double? = 2.0, rows: Int = 1, sentAt: String? = null, paidAt: String? = null) =
        CityTaxReportResponse.Property(
            propertyId = "p1", title = "Casa Lago",
            settings = CityTaxReportResponse.Settings(rate = rate, officeEmail = "tributi@comune.it"),
            rows = List(rows) {
                CityTaxReportResponse.Row(
                    "b$it", "Anna", "IT", "2025-03-02", "2025-03-05", "airbnb",
                    CityTaxReportResponse.Tax(true, 1, 0, 3, 3, 6.0, false), null, true,
                )
            },
            due = 6.0, otaCollected = 0.0, taxedPresences = 3, exempt = 0, estimated = 0,
            status = CityTaxReportResponse.Status(sentAt = sentAt, paidAt = paidAt),
        )

    @Test
    fun `city tax status follows paid, sent, no stays, no rate, to send`() {
        // The order asserted here: paid wins over sent, and sent over everything else. With no
        // rate, zero rows gives Empty and one row gives Unset; a rate with rows and no marks gives
        // ToSend.
        assertEquals(ChipTone.Paid, statusChip(property(sentAt = "2025-04-01T10:00:00Z", paidAt = "2025-04-02T10:00:00Z")).tone)
        assertEquals(ChipTone.Sent, statusChip(property(sentAt = "2025-04-01T10:00:00Z")).tone)
        assertEquals(ChipTone.Empty, statusChip(property(rate = null, rows = 0)).tone)
        assertEquals(ChipTone.Unset, statusChip(property(rate = null)).tone)
        assertEquals(ChipTone.ToSend, statusChip(property()).tone)
    }

    @Test
    fun `a refused city-tax mark-paid leaves its error on the property`() {
        server.replies["POST city-tax/status"] = 422 to """{"error":"Mese chiuso"}"""
        val vm = CityTaxViewModel(server.api(), YearMonth(2025, 3))
        // setPaid sends the request; the test waits for busy to clear and for the refusal text to
        // be stored under the property's id.
        vm.setPaid(property(), paid = true)
        idleUntil { vm.busy == null && vm.notice["p1"] == "Mese chiuso" }
        // The recorded request body carries paid true.
        assertTrue(seen("POST city-tax/status").single().contains(""""paid":true"""))
    }

    @Test
    fun `management config sends an empty field as null and closes, and a failed save keeps the sheet open`() = runBlocking {
        // An empty statement reply for the view model's month.
        server.replies["GET management/statement?month=2025-03"] = 200 to
            """{"month":"2025-03","from":"2025-03-01","to":"2025-03-31","rows":[],"totals":{"bookings":0,"nights":0},"configs":[]}"""
        server.replies["PATCH management/p1"] = 200 to """{"ok":true}"""
        val vm = ManagementViewModel(server.api(), YearMonth(2025, 3))
        val cfg = PropertyStatementConfigDTO("p1", "Casa Lago", ManagementConfigDTO())
        var closed = false
        // Starts as true; configSheetSave is expected to reset it when it finishes.
        val submitting = mutableStateOf(true)
        // Field order is commission, channel fee, withholding, city tax. The blank third value
        // parses to null and goes out as null.
        val fields = listOf("20", "3,66", "", "2").map { parseDecimal(it) }
        configSheetSave(vm, cfg, fields, { closed = true }, mutableStateOf("lordo"), submitting)
        assertTrue(closed)
        assertFalse(submitting.value)
        // Values go out as parsed, so "3,66" is sent as 3.66, and the base goes out as the string
        // given.
        assertEquals(
            """PATCH management/p1 {"commissionPercent":20.0,"commissionBase":"lordo","channelFeePercent":3.66,""" +
                """"taxWithholdingPercent":null,"cityTaxAdultNight":2.0}""",
            seen("PATCH").single(),
        )

        server.replies["PATCH management/p1"] = 500 to """{"error":"Salvataggio rifiutato"}"""
        closed = false
        // A 500 keeps the sheet open and leaves the server's error on the view model.
        configSheetSave(vm, cfg, fields, { closed = true }, mutableStateOf("lordo"), submitting)
        assertFalse(closed)
        assertEquals("Salvataggio rifiutato", vm.saveErrorMessage)
    }
}
