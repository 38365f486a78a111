package it.selvitro.gest.ui.reviews

import it.selvitro.gest.data.model.ReviewRowDTO
import it.selvitro.gest.testing.LoopbackApi
import it.selvitro.gest.testing.idleUntil
import it.selvitro.gest.ui.components.GestLoadState
import it.selvitro.gest.ui.home.Star
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The reviews list: first page, next page near the end (overlap skipped), property filter; the labels' rules. */
@RunWith(RobolectricTestRunner::class)
class ReviewsTest {
    private val server = LoopbackApi()

    @After
    fun stop() = server.stop()

    /** 25 reviews, 20 a page; page 2 repeats page 1's last row. [property] p2 keeps the even ones. */
    private fun page(page: Int, property: String? = null): Pair<Int, String> {
        val rows = (1..25).map { "r$it" to if (it % 2 == 0) "p2" else "p1" }.filter { property == null || it.second == property }
        val slice = rows.drop(if (page == 1) 0 else 19).take(20)
        val json = slice.joinToString(",", "[", "]") { (id, p) -> """{"id":"$id","propertyId":"$p","propertyTitle":"$p","rating":4.5,"source":"airbnb"}""" }
        return 200 to """{"reviews":$json,"total":${rows.size},"page":$page,"averageRating":4.5,"bySource":[{"source":"airbnb","count":${rows.size}}]}"""
    }

    @Test
    fun pagesAndFilters() {
        server.replies["GET properties"] = 200 to """{"properties":[{"id":"p2","title":"Casa Due","status":"active","channelCount":1}]}"""
        server.replies["GET reviews?page=1"] = page(1)
        server.replies["GET reviews?page=2"] = page(2)
        server.replies["GET reviews?propertyId=p2&page=1"] = page(1, "p2")
        val vm = ReviewsViewModel(server.api())
        vm.start()
        idleUntil { vm.state == GestLoadState.Loaded }
        assertEquals(20, vm.reviews.size)
        assertTrue(vm.hasMore)
        vm.loadMoreIfNeeded(11)
        assertFalse(vm.isLoadingMore)
        vm.loadMoreIfNeeded(12)
        idleUntil { !vm.isLoadingMore }
        assertEquals((1..25).map { "r$it" }, vm.reviews.map { it.id })
        assertFalse(vm.hasMore)
        assertEquals("25 di 25 recensioni", reviewsFooter(vm.reviews.size, vm.total))

        vm.selectProperty("p2")
        assertEquals("Casa Due", vm.filterPropertyTitle)
        idleUntil { vm.state == GestLoadState.Loaded }
        assertEquals(12, vm.total)
        assertTrue(vm.reviews.all { it.propertyId == "p2" })
    }

    @Test
    fun labelRules() {
        assertEquals(listOf("4,2", "4,8", "—"), listOf(4.25, 4.75, null).map { reviewAverageLabel(it) })
        assertEquals(listOf(Star.Full, Star.Full, Star.Full, Star.Half, Star.Empty), reviewStars(3.6))
        assertEquals(listOf("Diretto", "Booking.com", "Expedia"), listOf("  ", "booking", "expedia").map { reviewSourceLabel(it) })
        assertEquals("1 recensione", reviewsCountLabel(1))
        val row = ReviewRowDTO("r", "p", "P", comment = "x".repeat(140))
        assertEquals(listOf(false, true, true), listOf(row, row.copy(comment = "x".repeat(141)), row.copy(reply = "a\nb")).map { isExpandable(it) })
    }
}
