package it.selvitro.gest.ui.channels.direct

import java.net.URI
import java.net.URLDecoder

/**
 * Match puro della URL di ritorno. `Authorized`
 * porta i parametri solo dopo averli validati (successo + id + token), così
 * la scelta dell'azione non rilegge mai la query. `Cancelled` è host affine
 * senza esito positivo valido (successi parziali inclusi): l'auth non
 * si è conclusa. Wildcard di host/scheme/path-prefix: la porta non condiziona
 * il match.
 */
sealed interface AirbnbReturn {
    data class Authorized(val channelId: String, val token: String) : AirbnbReturn
    data object Cancelled : AirbnbReturn

    companion object {
        /**
         * `null` = URL estranea (non riguarda questo return). Host affini =
         * stesso host base (`www.` ignorato: base senza www, ritorno col www).
         * Path: trimming dello slash finale — `base/handler` e
         * `base/handler-android` sono handler distinti.
         */
        fun match(url: String, returnPrefix: String): AirbnbReturn? {
            // An unparseable URL or prefix counts as foreign (null), never as Cancelled.
            val u = runCatching { URI(url) }.getOrNull() ?: return null
            val base = runCatching { URI(returnPrefix) }.getOrNull() ?: return null
            // Scheme is compared ignoring case, and the port is never compared.
            if (u.scheme == null
                || !u.scheme.equals(base.scheme, ignoreCase = true)
                || u.host == null
                || base.host == null
                || host(u.host) != host(base.host)
            ) return null
            // A lone "/" is kept, so a root path is never emptied.
            fun trimPath(p: String) = if (p.length > 1 && p.endsWith("/")) p.dropLast(1) else p
            val path = trimPath(u.rawPath ?: "")
            val basePath = trimPath(base.rawPath ?: "")
            // The "/" boundary keeps "/handler-android" from matching base "/handler", while
            // "/handler/x" matches.
            if (path != basePath && !path.startsWith("$basePath/")) return null
            val q = query(u.rawQuery)
            val id = q["channel_id"]
            val token = q["token"]
            // success must be exactly "true". An empty or missing id or token yields Cancelled.
            return if (q["success"] == "true" && id != null && token != null) {
                Authorized(id, token)
            } else {
                Cancelled
            }
        }

        private fun host(h: String) = h.lowercase().removePrefix("www.")

        /**
         * Split on '&' before decoding, so an encoded %26 stays inside its value. Empty values are
         * dropped, so with "token=&token=x" the token is "x".
         */
        private fun query(raw: String?): Map<String, String> = buildMap {
            raw?.split('&')?.forEach { pair ->
                val k = URLDecoder.decode(pair.substringBefore('='), Charsets.UTF_8)
                val v = if (pair.contains('=')) {
                    URLDecoder.decode(pair.substringAfter('='), Charsets.UTF_8)
                } else ""
                if (v.isNotEmpty() && !containsKey(k)) put(k, v)  // la prima occorrenza vince
            }
        }
    }
}
