package it.selvitro.gest.ui.listings.importer

import it.selvitro.gest.data.GestApi

/**
 * Real [ImportTransport] delegating to [GestApi.rawSend] with a POST request.
 */
class ApiImportTransport(private val api: GestApi) : ImportTransport {
    /**
     * Hands back rawSend's pair unchanged; only the method is fixed to POST.
     */
    override suspend fun post(path: String, body: String, timeoutSeconds: Long): Pair<Int, String> {
        return api.rawSend(path, "POST", body, timeoutSeconds)
    }
}
