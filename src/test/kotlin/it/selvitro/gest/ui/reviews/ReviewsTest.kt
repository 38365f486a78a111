/*
 * Tests ReviewsViewModel against a LoopbackApi server that answers canned JSON for each request
 * key, and also tests the pure label functions. In the paging case, 20 of 25 reviews arrive on
 * page 1. The next page is triggered by the index being shown, and the merged list is checked for
 * order and duplicates. The label case covers rounding, stars, source names, counts and when a row
 * can expand.
 */
package it.selvitro.gest.ui.reviews

import it.selvitro.gest.data.model.ReviewRowDTO
import it.selvitro.gest.testing.LoopbackApi
import it.selvitro.gest.testing.idleUntil
import it.selvitro.gest.ui.components.GestLoadState
import it.selvitro.gest.ui.home.Star
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The reviews list's paging (next page near the end, overlap skipped), which the seed's four reviews never reach; the labels' rules. */
@RunWith(RobolectricTestRunner::class)
class ReviewsTest {
    /** 25 reviews, 20 a page; page 2 repeats page 1's last row. */
    private fun page(page: Int): Pair<Int, String> {
        val rows = (1..25).map { "r$it" }
        // Page 1 holds r1 to r20. Page 2 drops 19 rows and so holds r20 to r25, which means r20
        // comes back a second time.
        val slice = rows.drop(if (page == 1) 0 else 19).take(20)
        val json = slice.joinToString(",", "[", "]") { """{"id":"$it","propertyId":"p1","propertyTitle":"Casa","rating":4.5,"source":"airbnb"}""" }
        // Both pages report the same total of 25, average and per-source count. Only the rows and
        // the page number differ.
        return 200 to """{"reviews":$json,"total":${rows.size},"page":$page,"averageRating":4.5,"bySource":[{"source":"airbnb","count":${rows.size}}]}"""
    }

    @Test
    fun theNextPageLoadsNearTheEndAndItsOverlapIsSkipped() {
        // More than a page of reviews: the stand-ins' seed has 4, a loopback server answers.
        val server = LoopbackApi()
        // The view model also asks for properties, so an empty list is answered for that request.
        server.replies["GET properties"] = 200 to """{"properties":[]}"""
        server.replies["GET reviews?page=1"] = page(1)
        server.replies["GET reviews?page=2"] = page(2)
        val vm = ReviewsViewModel(server.api())
        vm.start()
        idleUntil { vm.state == GestLoadState.Loaded }
        assertEquals(20, vm.reviews.size)
        assertTrue(vm.hasMore)
        // With 20 rows, index 11 does not start a load. Index 12, eight rows before the end,
        // starts page 2.
        vm.loadMoreIfNeeded(11)
        assertFalse(vm.isLoadingMore)
        vm.loadMoreIfNeeded(12)
        idleUntil { !vm.isLoadingMore }
        // 25 ids, in order and each once: the repeated r20 from page 2 was not added again.
        assertEquals((1..25).map { "r$it" }, vm.reviews.map { it.id })
        assertFalse(vm.hasMore)
        server.stop()
    }

    @Test
    fun labelRules() {
        // 4.25 becomes 4,2 while 4.75 becomes 4,8, so halves do not always round up. A missing
        // average shows a dash.
        assertEquals(listOf("4,2", "4,8", "—"), listOf(4.25, 4.75, null).map { reviewAverageLabel(it) })
        assertEquals(listOf(Star.Full, Star.Full, Star.Full, Star.Half, Star.Empty), reviewStars(3.6))
        // A blank source reads as Diretto. Known lowercase keys get their display names.
        assertEquals(listOf("Diretto", "Booking.com", "Expedia"), listOf("  ", "booking", "expedia").map { reviewSourceLabel(it) })
        assertEquals("1 recensione", reviewsCountLabel(1))
        val row = ReviewRowDTO("r", "p", "P", comment = "x".repeat(140))
        // A 140-character comment stays collapsed and 141 characters can expand. A reply with a
        // line break makes even the short row expandable.
        assertEquals(listOf(false, true, true), listOf(row, row.copy(comment = "x".repeat(141)), row.copy(reply = "a\nb")).map { isExpandable(it) })
    }
}
