package it.selvitro.gest.ui.channels.direct

import it.selvitro.gest.data.ApiError
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Client del connect nativo dei canali.
 *
 * Parla con le rotte `/api/host-app/channels/native/...` e con il create iCal
 * `/api/host-app/channels`.
 *
 * Ogni errore di rete/decode/transport viene catturato e mappato in un messaggio
 * italiano sicuro ([message]), mai il raw dell'eccezione; solo [statuses] lascia
 * propagare gli errori.
 */
class NativeChannelsClient(
    private val transport: NativeTransport,
) {
    companion object {
        /**
         * Messaggio unico temporaneo: niente errori raw, solo questa stringa italiana
         * oppure il messaggio del backend via [message].
         */
        const val TEMPORARY_MESSAGE =
            "Il collegamento non è riuscito per un problema temporaneo. Riprova tra un minuto."

        /**
         * Messaggio per gli errori di rete (offline): distinto da [TEMPORARY_MESSAGE] così
         * l'utente capisce che il problema è la connessione, non un errore del backend.
         */
        const val OFFLINE_MESSAGE = "Connessione assente. Controlla la rete e riprova."

        // ── Outcome / parse / select (statici, testabili offline) ───────────

        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Any failure, including valid JSON whose root is not an object, yields null. Callers then
         * fall back to the temporary message.
         */
        private fun parse(text: String): JsonObject? = try {
            json.parseToJsonElement(text).jsonObject
        } catch (_: Throwable) {
            null
        }

        /**
         * JSON null, an empty string and a non-primitive all read as absent. Every `?:` fallback
         * below relies on this.
         */
        private fun JsonObject.str(k: String): String? =
            (this[k] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }

        /**
         * Decode della lista `properties` di /status → `propertyId → (ota → state)`.
         * `properties` e `propertyId` sono obbligatori; le sottostrutture `airbnb`/`booking`
         * possono mancare.
         */
        fun statusesFrom(text: String): Map<String, Map<NativeOTA, NativeLinkState>> {
            // A missing `properties` or `propertyId`, or a non-object root or entry, throws here
            // instead of being skipped. Such a reply yields no partial map.
            val root = json.parseToJsonElement(text).jsonObject
            val properties = root["properties"]!!.jsonArray
            val out = mutableMapOf<String, Map<NativeOTA, NativeLinkState>>()
            for (element in properties) {
                val p = element.jsonObject
                val propertyID = p["propertyId"]!!.jsonPrimitive.content
                // A repeated propertyId keeps only the last entry.
                out[propertyID] = mapOf(
                    NativeOTA.Airbnb to stateOf(p, "airbnb"),
                    NativeOTA.Booking to stateOf(p, "booking"),
                )
            }
            return out
        }

        /** Una sottostruttura `{ "state": …, "message": … }`, o null se assente o non oggetto. */
        private fun stateOf(p: JsonObject, key: String): NativeLinkState {
            // A missing key and a non-object value both reach fromServer as (null, null).
            val obj = p[key] as? JsonObject
            return NativeLinkState.fromServer(obj?.str("state"), obj?.str("message"))
        }

        /**
         * Decode + categorizzazione della risposta di [perform]. Pura e testabile offline.
         */
        fun outcome(status: Int, text: String): NativeConnectOutcome {
            // The body is parsed before the status is checked. An unreadable body yields the
            // temporary message even on 2xx, and the backend error text is then never looked at.
            val d = parse(text) ?: return NativeConnectOutcome.Failed(TEMPORARY_MESSAGE)
            // Only a known `state` in a 2xx reply counts as a result. Any other 2xx state is
            // reported as a temporary failure.
            if (status in 200..299) {
                when (d.str("state")) {
                    "connected" -> return NativeConnectOutcome.Connected(summary(d["import_summary"]))
                    "pending" -> return NativeConnectOutcome.Pending(
                        // Messaggio mancante ⇒ attivazione in attesa, mai un falso "connesso".
                        message = d.str("message")
                            ?: "Il canale è collegato ma non ancora attivo. Riprova tra un minuto.",
                        summary = summary(d["import_summary"]),
                    )
                    "needs_choice" -> {
                        // Più annunci ⇒ l'host sceglie quale annuncio collegare.
                        val listings = (d["listings"] as? JsonArray)
                            ?.mapNotNull { (it as? JsonObject)?.let(::listing) }
                        if (!listings.isNullOrEmpty()) return NativeConnectOutcome.NeedsListing(listings)
                        // Più camere ⇒ l'host sceglie quale camera collegare.
                        val rooms = (d["rooms"] as? JsonArray)
                            ?.mapNotNull { (it as? JsonObject)?.let(::room) }
                        if (!rooms.isNullOrEmpty()) return NativeConnectOutcome.NeedsRoom(rooms)
                        // A needs_choice reply with neither a usable listing nor a usable room
                        // gives the user nothing to pick, so it is treated as a failure. Listings
                        // are checked first and win when both are present.
                        return NativeConnectOutcome.Failed(TEMPORARY_MESSAGE)
                    }
                    "needs_prices" -> return NativeConnectOutcome.NeedsPrices
                    else -> return NativeConnectOutcome.Failed(TEMPORARY_MESSAGE)
                }
            }
            // Outside 2xx the backend `error` string is shown as is. Without it, or when it is
            // empty, only the generic message is shown.
            val error = d.str("error") ?: return NativeConnectOutcome.Failed(TEMPORARY_MESSAGE)
            // Booking non ancora autorizzata ⇒ esito dedicato.
            if (error.contains("non ha ancora autorizzato")) {
                return NativeConnectOutcome.BookingNotAuthorized(error)
            }
            return NativeConnectOutcome.Failed(error)
        }

        private fun listing(o: JsonObject): NativeListingChoice? {
            // Senza `id` l'annuncio è inutilizzabile; il titolo ripiega sull'id.
            val id = o.str("id") ?: return null
            return NativeListingChoice(
                id = id,
                title = o.str("title") ?: id,
                city = o.str("city"),
                photoUrl = o.str("photoUrl"),
            )
        }

        private fun room(o: JsonObject): NativeRoomChoice? {
            // Senza `roomCode` la camera è inutilizzabile; il titolo ripiega sul codice.
            val roomCode = o.str("roomCode") ?: return null
            return NativeRoomChoice(
                roomCode = roomCode,
                rateCode = o.str("rateCode"),
                title = o.str("title") ?: roomCode,
            )
        }

        /** Riepilogo import da un blocco `import_summary` opzionale, o null se assente/vuoto. */
        fun summary(el: JsonElement?): ImportSummary? {
            val s = el as? JsonObject ?: return null
            // Only string entries are kept. Numbers, nulls and nested values in the array are
            // dropped silently.
            val conflictDates = (s["conflictDates"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
                ?: emptyList()
            val summary = ImportSummary(
                message = s.str("message"),
                reservations = s.int("reservations"),
                priceDays = s.int("priceDays"),
                closedDays = s.int("closedDays"),
                conflicts = s.int("conflicts") ?: 0,
                conflictDates = conflictDates,
                ratePlans = s.int("ratePlans"),
                pricesReadable = s.bool("pricesReadable"),
            )
            // Only a block whose every read field matches the defaults of ImportSummary() counts
            // as absent. Conflicts falls back to 0 rather than null so a block without a count can
            // still compare equal.
            return if (summary == ImportSummary()) null else summary
        }

        /**
         * A value that is not an integer within Int range reads as null instead of throwing.
         */
        private fun JsonObject.int(k: String): Int? = (this[k] as? JsonPrimitive)?.intOrNull
        private fun JsonObject.bool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull

        /**
         * Messaggio sicuro da un errore (rete/transport): mai raw. `ApiError.Offline`
         * (o un `IOException`) ⇒ [OFFLINE_MESSAGE]; un `ApiError` con messaggio ⇒ quel
         * messaggio; qualunque altro errore ⇒ [TEMPORARY_MESSAGE].
         */
        fun message(e: Throwable): String = when (e) {
            is ApiError.Offline -> OFFLINE_MESSAGE
            is ApiError -> e.message ?: TEMPORARY_MESSAGE
            is IOException -> OFFLINE_MESSAGE
            else -> TEMPORARY_MESSAGE
        }
    }

    // ── Contatti ────────────────────────────────────────────────────────

    /**
     * Chiede al backend il link di collegamento Airbnb. In caso di errore torna un
     * [NativeLinkFailure] con un messaggio sicuro, niente raw.
     */
    suspend fun airbnbLink(propertyId: String): Result<NativeAirbnbLink> {
        return try {
            val (status, data) = transport.send(
                path = "api/host-app/channels/native/airbnb/link",
                method = "POST",
                json = mapOf("propertyId" to propertyId),
            )
            val obj = parse(data)
            val url = obj?.str("url")
            val prefix = obj?.str("returnPrefix")
            // Success needs all three: a 2xx status, a url, and a non-empty returnPrefix. A 2xx
            // reply missing either field still fails, with the backend error if one is given.
            if (status !in 200..299 || url == null || prefix.isNullOrEmpty()) {
                Result.failure(NativeLinkFailure(obj?.str("error") ?: TEMPORARY_MESSAGE))
            } else {
                Result.success(NativeAirbnbLink(url, prefix))
            }
        } catch (e: CancellationException) {
            // Non inghiottire la cancellazione: deve propagare per l'uscita pulita di coroutine.
            throw e
        } catch (e: Exception) {
            Result.failure(NativeLinkFailure(message(e)))
        }
    }

    /**
     * Esegue un effetto che richiede rete: completamento e mapping Airbnb, collegamento
     * Booking. [outcome] mappa body/status in entrata.
     *
     * Ogni errore di rete/decode è catturato e mappato in [NativeConnectOutcome.Failed]
     * col messaggio sicuro — niente throw raw.
     */
    suspend fun perform(effect: NativeConnectEffect): NativeConnectOutcome {
        // This returns before any request is sent, so the transport is never called for this
        // effect.
        val (path, body) = when (effect) {
            is NativeConnectEffect.RequestAirbnbLink ->
                // Il link Airbnb si chiede con [airbnbLink], non qui.
                return NativeConnectOutcome.Failed(TEMPORARY_MESSAGE)
            is NativeConnectEffect.CompleteAirbnb ->
                "api/host-app/channels/native/airbnb/complete" to
                    mapOf("channelId" to effect.channelId, "token" to effect.token)
            is NativeConnectEffect.MapAirbnb ->
                "api/host-app/channels/native/airbnb/map" to
                    mapOf(
                        "channelId" to effect.channelId,
                        "token" to effect.token,
                        "listingId" to effect.listingId,
                    )
            is NativeConnectEffect.ConnectBooking -> {
                // The room keys are sent only when a room was chosen. A rateCode is sent only
                // together with its roomCode.
                val b = LinkedHashMap<String, String>().apply {
                    put("propertyId", effect.propertyId)
                    put("hotelId", effect.hotelId)
                    effect.room?.let {
                        put("roomCode", it.roomCode)
                        it.rateCode?.let { rate -> put("rateCode", rate) }
                    }
                }
                "api/host-app/channels/native/booking" to b
            }
        }
        return try {
            val (status, data) = transport.send(path, "POST", body)
            outcome(status = status, text = data)
        } catch (e: CancellationException) {
            // Non inghiottire la cancellazione (uscita pulita di coroutine).
            throw e
        } catch (e: Exception) {
            NativeConnectOutcome.Failed(message(e))
        }
    }

    // ── iCal ────────────────────────────────────────────────────────────

    /**
     * Collega un calendario iCal (`POST /api/host-app/channels`).
     *
     * `null` ⇒ salvato; altrimenti messaggio di errore sicuro (nessun raw).
     */
    suspend fun connectIcal(propertyId: String, platform: String, icalImportUrl: String): String? {
        return try {
            val (status, data) = transport.send(
                path = "api/host-app/channels",
                method = "POST",
                json = mapOf(
                    "propertyId" to propertyId,
                    "platform" to platform,
                    "icalImportUrl" to icalImportUrl,
                ),
            )
            if (status in 200..299) {
                null
            } else {
                // The backend error is preferred. A non-JSON body or a missing `error` falls back
                // to the generic message.
                parse(data)?.str("error") ?: TEMPORARY_MESSAGE
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Niente raw: messaggio sicuro.
            message(e)
        }
    }

    // ── Stato nativo per struttura ──────────────────────────────────────

    /**
     * Stato canali nativi: `propertyId → (ota → state)`. Uno status non 2xx lancia
     * [NativeLinkFailure]; gli errori di rete propagano.
     */
    suspend fun statuses(): Map<String, Map<NativeOTA, NativeLinkState>> {
        val (status, data) = transport.send(
            path = "api/host-app/channels/native/status",
            method = "GET",
            json = emptyMap(),
        )
        // Unlike the other calls, nothing here is caught. Transport errors, and decode errors
        // thrown by statusesFrom, reach the caller unchanged.
        if (status !in 200..299) {
            throw NativeLinkFailure(parse(data)?.str("error") ?: TEMPORARY_MESSAGE)
        }
        return statusesFrom(data)
    }
}
