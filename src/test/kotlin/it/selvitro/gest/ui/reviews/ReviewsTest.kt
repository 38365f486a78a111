package it.selvitro.gest.ui.reviews

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.core.auth.SessionStore
import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.model.ReviewRowDTO
import it.selvitro.gest.ui.components.GestLoadState
import it.selvitro.gest.ui.home.Star
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The reviews list: first page, next page near the end (overlap skipped), property filter; the labels' rules. */
@RunWith(RobolectricTestRunner::class)
class ReviewsTest {
    /** 25 reviews, 20 a page; page 2 repeats page 1's last row. `propertyId=p2` keeps the even ones. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val q = ex.requestURI.query.orEmpty()
            val rows = (1..25).map { "r$it" to if (it % 2 == 0) "p2" else "p1" }.filter { "propertyId=p2" !in q || it.second == "p2" }
            val page = Regex("page=(\\d+)").find(q)?.groupValues?.get(1)?.toInt() ?: 1
            val slice = rows.drop(if (page == 1) 0 else 19).take(20)
            val json = slice.joinToString(",", "[", "]") { (id, p) -> """{"id":"$id","propertyId":"$p","propertyTitle":"$p","rating":4.5,"source":"airbnb"}""" }
            val body = if (ex.requestURI.path.endsWith("/properties")) """{"properties":[{"id":"p2","title":"Casa Due","status":"active","channelCount":1}]}"""
            else """{"reviews":$json,"total":${rows.size},"page":$page,"averageRating":4.5,"bySource":[{"source":"airbnb","count":${rows.size}}]}"""
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    @After
    fun stop() = server.stop(0)

    private fun await(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun pagesAndFilters() {
        val base = "http://127.0.0.1:${server.address.port}"
        val auth = GoTrueAuthStore(SessionStore(RuntimeEnvironment.getApplication()), base, "anon")
        auth.adoptSession("tok", "ref", 3600, "host@example.it")
        val vm = ReviewsViewModel(GestApi(auth, base))
        vm.start()
        await { vm.state == GestLoadState.Loaded }
        assertEquals(20, vm.reviews.size)
        assertTrue(vm.hasMore)
        vm.loadMoreIfNeeded(11)
        assertFalse(vm.isLoadingMore)
        vm.loadMoreIfNeeded(12)
        await { !vm.isLoadingMore }
        assertEquals((1..25).map { "r$it" }, vm.reviews.map { it.id })
        assertFalse(vm.hasMore)
        assertEquals("25 di 25 recensioni", reviewsFooter(vm.reviews.size, vm.total))

        vm.selectProperty("p2")
        assertEquals("Casa Due", vm.filterPropertyTitle)
        await { vm.state == GestLoadState.Loaded }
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
