/*
 * Calendar UI tests from MainActivity: the grid of days with booking bars and prices, week
 * navigation, the prices mode shown one property at a time, blocking and price writes, and opening
 * a booking or a day. Cells are found by tags built from a property id and an ISO date counted
 * from todayRome, so the same test finds the same cells whatever day it runs. Writes and loads
 * finish asynchronously, so waits poll for up to 15 s.
 */
package it.selvitro.gest.ui.calendar

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import it.selvitro.gest.testing.AppRobot
import it.selvitro.gest.testing.appRule
import it.selvitro.gest.ui.home.todayRome
import it.selvitro.gest.ui.shell.GestTab
import it.selvitro.gest.ui.stay.StayTimeline
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** From MainActivity: the calendar's days and bookings by week, availability and prices, a booking and a day. */
@RunWith(RobolectricTestRunner::class)
class CalendarJobsTest {
    @get:Rule
    val rule = appRule()
    private val app = AppRobot(rule)

    /** The day [n] days from today. */
    private fun day(n: Long) = todayRome().plusDays(n).toString()

    private fun cell(pid: String, n: Long) = rule.onNodeWithTag("stay-cell-$pid-${day(n)}")

    private fun calendar() {
        app.signIn()
        app.waitForTabs()
        app.tab(GestTab.Calendar).performClick()
        // Waiting for a booking bar makes sure the grid holds data before the footer is scrolled
        // to.
        app.waitFor(tag = "stay-bar-b-202")
        // The grid scrolls sideways inside the page: bring its footer into view.
        rule.onNodeWithTag("stay-footer").performScrollTo()
    }

    /** Waits until the cell of [pid] [n] days from today shows [text]. */
    private fun shows(pid: String, n: Long, text: String) = rule.waitUntil(15_000) {
        // The match is a substring because a cell shows more than the price.
        rule.onAllNodes(hasTestTag("stay-cell-$pid-${day(n)}") and hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun theWeeksShowEachPropertysDaysAndBookingsInBothModes() {
        calendar()
        rule.onNodeWithTag("stay-bar-b-104").assertExists()
        // The sum counts the nights shown: 4 of Marie Dubois' 5, as she came yesterday, and all 4 of
        // Emma Wilson's, whose checkout lies past the two weeks (360 + 600 + 520 + 450).
        rule.onNodeWithText(StayTimeline.euro(1930.0)).assertExists()
        // Five days ahead, Loft Navigli's cell must contain 140.
        cell("p-navigli", 5).performScrollTo().assertTextContains("140", substring = true)
        // After moving forward, the cell 12 days ahead must exist, and Trastevere shows it closed.
        app.tap("calendar-next")
        app.waitFor(tag = "stay-cell-p-trastevere-${day(12)}")
        cell("p-trastevere", 12).performScrollTo().assertTextEquals("Chiuso")
        app.tap("calendar-prev")
        app.waitFor(tag = "stay-bar-b-104")
        // Prices: one property at a time, without the booking bars.
        app.tap("calendar-mode-1")
        app.waitFor(tag = "calendar-property-p-trastevere")
        rule.onNodeWithTag("stay-bar-b-104").assertDoesNotExist()
        cell("p-navigli", 1).assertExists()
        // Only the selected property's cells appear, and Navigli is the one shown when this mode
        // opens.
        cell("p-trastevere", 1).assertDoesNotExist()
        app.tap("calendar-property-p-trastevere")
        app.waitFor(tag = "stay-cell-p-trastevere-${day(1)}")
        app.tap("calendar-mode-0")
        app.waitFor(tag = "stay-bar-b-104")
    }

    @Test
    fun blockingReopeningAndPricesChangeTheGridOnceTheStandInAccepts() {
        calendar()
        // One night closed from the cell's menu, then reopened (the footer counts closed nights).
        cell("p-garda", 1).performScrollTo().performClick()
        app.tap("stay-menu-block")
        app.waitFor(text = "1 chiuse")
        // The cell takes taps again once the stand-in has answered.
        app.until { cell("p-garda", 1).assertIsEnabled() }
        cell("p-garda", 1).performClick()
        app.tap("stay-menu-reopen")
        app.waitFor(text = "0 chiuse")
        // A period from the menu into the sheet, closed at 250 € a night; the sheet closes once saved.
        cell("p-garda", 2).performScrollTo().performClick()
        app.tap("stay-menu-select")
        cell("p-garda", 3).performClick()
        app.waitFor(tag = "block-sheet-apply-button")
        // Index 1 of each row selects the options that close the nights and set a price, as the
        // later checks for 250 and "2 chiuse" confirm.
        app.tap("block-sheet-availability-1")
        app.tap("block-sheet-price-1")
        rule.onNodeWithTag("block-price-field").performTextInput("250")
        rule.onNodeWithTag("block-sheet-apply-button").performClick()
        app.gone("block-sheet-apply-button")
        shows("p-garda", 3, "250")
        // Day 1 was reopened and days 2 and 3 are now closed, so the footer counts 2.
        rule.onNodeWithText("2 chiuse").assertExists()
        // Prices mode: two nights of Loft Navigli at 99 € with a minimum stay of 3; the bar closes once saved.
        app.tap("calendar-mode-1")
        app.waitFor(tag = "calendar-property-p-navigli")
        cell("p-navigli", 4).performScrollTo().performClick()
        // Two taps select the range from 4 to 5 days ahead.
        cell("p-navigli", 5).performScrollTo().performClick()
        rule.onNodeWithTag("calendar-price-input").performScrollTo().performTextInput("99")
        rule.onNodeWithTag("calendar-min-stay").performScrollTo().performTextInput("3")
        app.tap("calendar-price-apply")
        app.gone("calendar-price-bar")
        shows("p-navigli", 5, "99")
        rule.onNodeWithTag("calendar-write-error").assertDoesNotExist()
    }

    @Test
    fun aBookingAndADayOpenFromTheGrid() {
        calendar()
        // Tapping a bar opens that booking's detail.
        app.tap("stay-bar-b-202")
        app.waitFor(tag = "booking-detail-title")
        rule.onNodeWithTag("booking-detail-title").assertTextContains("Marie Dubois")
        app.back()
        app.waitFor(tag = "stay-day-${day(2)}")
        // Tapping the header of the day two days ahead opens that day's operations, where b-104
        // appears.
        rule.onNodeWithTag("stay-day-${day(2)}").performScrollTo().performClick()
        app.waitFor(text = "Operazioni del giorno")
        app.waitFor(tag = "today-row-b-104")
    }
}
