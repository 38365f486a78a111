/*
 * Sends native requests through GestApi.rawSend and returns its status and body pair.
 */
package it.selvitro.gest.ui.channels.direct

import it.selvitro.gest.data.GestApi

class ApiNativeTransport(private val api: GestApi) : NativeTransport {
    /**
     * GET sends a null body, so bodyOf is skipped.
     */
    override suspend fun send(path: String, method: String, json: Map<String, String>): Pair<Int, String> =
        api.rawSend(path, method, if (method == "GET") null else bodyOf(json))
}
