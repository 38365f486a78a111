/*
 * Drives the app's money screens end to end under Robolectric on a 2000dp-tall screen: earnings,
 * accounting settings, city tax and the management statement. Each test signs in, then navigates
 * through AppRobot, which shares the same compose rule as the direct node queries, so taps and
 * assertions act on one composition. Values are read back through the `text` helper, which reads
 * node semantics rather than pixels. Waits go through `waitForText` or `app.waitFor` before any
 * assertion, so slow loads don't fail the checks. Dates come from `todayRome`, keeping the test's
 * year and month arithmetic in step with the app's.
 */
package it.selvitro.gest.ui.money

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import it.selvitro.gest.testing.AppRobot
import it.selvitro.gest.testing.appRule
import it.selvitro.gest.ui.citytax.cityTaxMonthTitle
import it.selvitro.gest.ui.components.formatPrice
import it.selvitro.gest.ui.home.todayRome
import it.selvitro.gest.ui.management.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The money jobs from MainActivity against the stand-ins: earnings, accounting, city tax, management. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class MoneyJobsTest {
    @get:Rule
    val rule = appRule()
    private val app = AppRobot(rule)

    /**
     * Returns a text field's editable text when present, otherwise joins the node's Text values.
     * It fails when no single node carries the tag, or when the node has neither property.
     */
    private fun text(tag: String) = rule.onNodeWithTag(tag).fetchSemanticsNode().config.let { c ->
        c.getOrNull(SemanticsProperties.EditableText)?.text ?: c[SemanticsProperties.Text].joinToString()
    }

    /**
     * Checks that the node exists before calling `text`, so a not-yet-composed node keeps the wait
     * going instead of throwing. After 15 seconds `waitUntil` fails the test.
     */
    private fun waitForText(tag: String, predicate: (String) -> Boolean) = rule.waitUntil(15_000) {
        rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() && predicate(text(tag))
    }

    /**
     * Waiting for the tabs means each test starts navigating only once the main screen is up.
     */
    private fun signedIn() {
        app.signIn()
        app.waitForTabs()
    }

    @Test
    fun earningsCompareWithLastYearAndARowOpensItsBookings() {
        signedIn()
        app.openMenu("earnings")
        val t = todayRome()
        val y = t.year
        app.waitFor(tag = "earnings-comparison")
        // The page opens on the current year.
        assertEquals("$y", text("earnings-year"))
        // The seed's confirmed, priced bookings (arrival in days from today to its price): the
        // total sums those arriving this year; b-105 (pending) and b-204 (cancelled) stay out.
        val confirmed = mapOf(-45 to 800, -40 to 480, -20 to 1050, -12 to 390, -2 to 260, -1 to 750, 0 to 360, 6 to 450, 40 to 1610, -380 to 1540)
        // Arrival -380 is always last year, while -45 or 40 can cross a year boundary near January
        // or December. In mid-year every entry but -380 counts:
        // 800+480+1050+390+260+750+360+450+1610 = 6150.
        assertEquals(formatPrice(confirmed.filterKeys { t.plusDays(it.toLong()).year == y }.values.sum().toDouble()), text("earnings-total"))
        rule.onNodeWithTag("earnings-months").assertExists()
        // The comparison quotes last year's total, the one that year shows itself.
        val caption = text("earnings-comparison")
        rule.onNodeWithContentDescription("Anno precedente").performClick()
        waitForText("earnings-year") { it == "${y - 1}" }
        app.waitFor(tag = "earnings-total")
        assertTrue(caption, caption.contains("${y - 1}") && caption.contains(text("earnings-total")))
        // Returns to the current year so the row taps below list this year's bookings.
        rule.onNodeWithContentDescription("Anno successivo").performClick()

        // A property row: the year's confirmed bookings of that property only.
        app.tap("earnings-property-p-navigli")
        app.waitFor(tag = "booking-row-b-104")
        rule.onNodeWithTag("booking-row-b-202").assertDoesNotExist()
        rule.onNodeWithTag("booking-row-b-105").assertDoesNotExist()
        app.back()
        // A channel row: that channel's bookings.
        app.tap("earnings-channel-airbnb")
        app.waitFor(tag = "booking-row-b-202")
        rule.onNodeWithTag("booking-row-b-104").assertDoesNotExist()
    }

    @Test
    fun accountingFromHomeSavesTheSettingsSheetAndReadsItBack() {
        signedIn()
        app.tap("home-accounting-open")
        app.tap("accounting-period-Year")
        app.waitFor(text = "TUTTE LE STRUTTURE · ANNO ${todayRome().year}")
        app.tap("accounting-property-p-navigli")
        app.waitFor(tag = "accounting-edit-settings")
        // Each channel's line names it and its figures, as the summary's do.
        rule.onNode(hasText("Diretto · Lordo ", substring = true)).performScrollTo()
        app.tap("accounting-edit-settings")
        app.waitFor(tag = "accounting-settings-save")
        // The seeded fixed cost before any edit.
        assertEquals("150", text("accounting-field-Costi fissi al mese"))
        // Comma decimal, as the fields display it.
        rule.onNodeWithTag("accounting-field-Commissione di gestione").performTextReplacement("25,5")
        // Not a number: saved as unset, as parseSettingsNumber reads it.
        rule.onNodeWithTag("accounting-field-Costi fissi al mese").performTextReplacement("abc")
        // The first channel block is Airbnb's.
        rule.onAllNodesWithTag("accounting-field-Commissione")[0].performTextReplacement("16")
        app.tap("accounting-settings-save")
        // The sheet disappearing is what signals that the save finished.
        rule.waitUntil(15_000) { rule.onAllNodesWithTag("accounting-settings-save").fetchSemanticsNodes().isEmpty() }

        // Read back through a fresh page, this time from the menu.
        app.back()
        app.back()
        app.openMenu("accounting")
        app.tap("accounting-property-p-navigli")
        app.tap("accounting-edit-settings")
        app.waitFor(tag = "accounting-settings-save")
        assertEquals("25,5", text("accounting-field-Commissione di gestione"))
        // A setting saved as unset reads back as an empty field.
        assertEquals("", text("accounting-field-Costi fissi al mese"))
        rule.onAllNodesWithTag("accounting-field-Commissione")[0].assertTextEquals("16")
    }

    @Test
    fun cityTaxIsSentAndMarkedPaidAndAMissingRateLeadsToAccounting() {
        signedIn()
        app.openMenu("city-tax")
        val now = todayRome().let { YearMonth(it.year, it.monthValue) }
        // The page opens on the previous month, so one step forward reaches the current month.
        waitForText("citytax-month") { it == cityTaxMonthTitle(now.shift(-1)) }
        app.tap("citytax-month-next", scroll = false)
        waitForText("citytax-status-p-navigli") { it == "Da inviare" }
        app.tap("citytax-send-p-navigli")
        waitForText("citytax-notice-p-navigli") { it == "Inviato a tributi@comune.example." }
        // After sending, the status moves from "Da inviare" to "Inviata", and marking paid moves
        // it to "Versata".
        waitForText("citytax-status-p-navigli") { it.startsWith("Inviata · ") }
        app.tap("citytax-paid-p-navigli")
        waitForText("citytax-status-p-navigli") { it.startsWith("Versata · ") }

        // Villa sul Garda has no rate; its stay arrives in 40 days.
        val garda = todayRome().plusDays(40).let { YearMonth(it.year, it.monthValue) }
        // Counts month steps across a year boundary, e.g. from month 11 to month 1 of the next
        // year: 1*12 + 1 - 11 = 2.
        val steps = (garda.year - now.year) * 12 + garda.month - now.month
        repeat(steps) { app.tap("citytax-month-next", scroll = false) }
        waitForText("citytax-status-p-garda") { it == "Tariffa da impostare" }
        app.tap("citytax-open-accounting")
        // The missing-rate link lands on accounting with the this-month period.
        app.waitFor(tag = "accounting-period-ThisMonth")
    }

    @Test
    fun managementConfigIsSavedAndTheStatementFollowsMonthAndProperty() {
        signedIn()
        app.openMenu("management")
        app.waitFor(tag = "management-row-b-104")
        app.tap("management-config-p-navigli")
        app.waitFor(tag = "management-save")
        // A non-numeric percentage shows the error and disables saving.
        rule.onNodeWithTag("management-commission").performTextReplacement("venti")
        rule.onNodeWithText("Percentuale non valida.").assertExists()
        rule.onNodeWithTag("management-save").assertIsNotEnabled()
        rule.onNodeWithTag("management-commission").performTextReplacement("25")
        // Selects the gross basis the expected figures below use.
        rule.onNodeWithText("Sul lordo").performClick()
        rule.onNodeWithTag("management-channel-fee").performTextReplacement("4,5")
        rule.onNodeWithTag("management-withholding").performTextReplacement("20")
        rule.onNodeWithTag("management-city-tax").performTextReplacement("2")
        app.tap("management-save")
        rule.waitUntil(15_000) { rule.onAllNodesWithTag("management-save").fetchSemanticsNodes().isEmpty() }
        // Limits matches to text inside the property's config card; `useUnmergedTree` lets each
        // inner Text node be matched on its own.
        val card = hasAnyAncestor(hasTestTag("management-config-p-navigli"))
        listOf("25% sul lordo", "4,5%", "20%").forEach { rule.onNode(card and hasText(it), useUnmergedTree = true).assertExists() }
        // b-104 (360 €) by the page's rule: deductions 4,5 % + 20 % of the gross = 88,20 €, net
        // 271,80 €, commission 25 % of the gross = 90 €, the host's share 271,80 - 90 = 181,80 €.
        val row = hasAnyAncestor(hasTestTag("management-row-b-104"))
        // `formatPrice` renders the numbers as the page does, so amounts compare as displayed
        // strings.
        app.until { listOf(88.2, 271.8, 90.0, 181.8).forEach { rule.onNode(row and hasText(formatPrice(it)), useUnmergedTree = true).assertExists() } }

        // One property: the other's stays leave the statement; another month: this one's go.
        app.tap("management-property-picker")
        // Restricting to the popup avoids matching the picker's own label.
        rule.onNode(hasText("Casa Trastevere") and hasAnyAncestor(isPopup())).performClick()
        app.waitFor(tag = "management-config-p-trastevere")
        rule.onNodeWithTag("management-config-p-navigli").assertDoesNotExist()
        rule.onNodeWithTag("management-row-b-104").assertDoesNotExist()
        app.tap("management-property-picker")
        rule.onNode(hasText("Tutte le strutture") and hasAnyAncestor(isPopup())).performClick()
        app.waitFor(tag = "management-row-b-104")
        // In the following month b-104 leaves the statement, while the property's config card
        // stays.
        rule.onNodeWithContentDescription("Mese successivo").performClick()
        app.waitFor(tag = "management-config-p-navigli")
        rule.onNodeWithTag("management-row-b-104").assertDoesNotExist()
    }
}
