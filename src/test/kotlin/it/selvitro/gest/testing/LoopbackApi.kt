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
 * Loopback stand-in for the host-app API: answers each "METHOD path" (path after api/host-app/)
 * from [replies] (404 when absent) and records every request as "METHOD path body".
 */
class LoopbackApi {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val replies = mutableMapOf<String, Pair<Int, String>>()
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    private val base get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val key = "${ex.requestMethod} ${ex.requestURI.path.removePrefix("/api/host-app/")}"
            requests += "$key ${ex.requestBody.readBytes().decodeToString()}".trim()
            val (code, body) = replies[key] ?: (404 to "")
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
            ex.close()
        }
        server.start()
    }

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
