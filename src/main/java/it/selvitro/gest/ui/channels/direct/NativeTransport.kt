/*
 * Suspending send of a string map to a path, returning an Int–String pair.
 */
package it.selvitro.gest.ui.channels.direct

interface NativeTransport {
    suspend fun send(path: String, method: String, json: Map<String, String>): Pair<Int, String>
}
