package it.selvitro.gest.testing

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.core.auth.SessionStore
import it.selvitro.gest.data.GestApi
import java.net.InetSocketAddress
import org.robolectric.Shadows.shadowOf

/**
 * Loopback stand-in for the host-app API: answers each "METHOD path?query", else "METHOD path"
 * (path after api/host-app/), from a [reply] queue or [replies] (404 when absent) and records every
 * request as "METHOD path?query body".
 */
class LoopbackApi {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val replies = mutableMapOf<String, Pair<Int, String>>()
    private val queues = mutableMapOf<String, MutableList<Pair<Int, String>>>()
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    val base get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val key = "${ex.requestMethod} ${ex.requestURI.path.removePrefix("/api/host-app/")}"
            val query = ex.requestURI.rawQuery?.let { "$key?$it" }
            requests += "${query ?: key} ${ex.requestBody.readBytes().decodeToString()}".trim()
            val (code, body) = synchronized(queues) {
                listOfNotNull(query, key).firstNotNullOfOrNull { k -> queues[k]?.run { if (size > 1) removeAt(0) else first() } ?: replies[k] }
            } ?: (404 to "")
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
            ex.close()
        }
        server.start()
    }

    /** Answers [key] with [r] in turn, the last one then repeating. */
    fun reply(key: String, vararg r: Pair<Int, String>) = synchronized(queues) { queues[key] = r.toMutableList() }

    fun api(): GestApi = GestApi(
        GoTrueAuthStore(SessionStore(ApplicationProvider.getApplicationContext()), base, "anon").apply {
            adoptSession("tok", "ref", 3600, "host@example.it")
        },
        base,
    )

    fun stop() = server.stop(0)
}

/** Runs the main looper (where view-model coroutines resume) until [done] holds. */
fun idleUntil(done: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    error("condition not reached")
}
