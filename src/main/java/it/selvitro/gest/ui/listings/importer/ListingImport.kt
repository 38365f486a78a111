package it.selvitro.gest.ui.listings.importer

import it.selvitro.gest.ui.listings.propertyTypeOptions
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * Maps listing import preview and apply responses into UI outcomes and builds their request bodies.
 *
 * A 2xx response with an unexpected shape maps to `Failed`.
 *
 * A device read request from the server is surfaced as `ImportOutcome.NeedsDeviceRead`.
 */
object ListingImport {
    const val TEMPORARY = "Non riesco a leggere l'annuncio in questo momento. Riprova tra un minuto."

    /** Timeout in seconds for the preview request. */
    const val PREVIEW_TIMEOUT_S = 60L

    /** Timeout in seconds for the apply request. */
    const val APPLY_TIMEOUT_S = 180L

    private val json = Json { ignoreUnknownKeys = true }

    private fun JsonElement?.obj() = this as? JsonObject
    /**
     * Only JSON strings count. A numeric or boolean value reads as null, so a non-string `url`
     * drops its source.
     */
    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
    private fun JsonObject.int(k: String) = (this[k] as? JsonPrimitive)?.intOrNull
    private fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull
    /**
     * A missing or non-array value reads as an empty list, so loops over it simply do nothing.
     */
    private fun JsonObject.arr(k: String) = this[k] as? JsonArray ?: emptyList()

    /** An import source from an object with a `url`; the platform defaults to empty. */
    private fun JsonObject.source(): ImportSource? {
        val url = str("url") ?: return null
        return ImportSource(str("platform").orEmpty(), url)
    }

    /**
     * Map a non-2xx response to the app outcome.
     *
     * A device read request wins; otherwise the server's `code` decides, then the HTTP status.
     */
    private fun <T> failure(status: Int, o: JsonObject?): ImportOutcome<T> {
        val error = o?.str("error")
        val code = o?.str("code")
        // A device read request wins over `code` and status, so a server that asks for one never
        // shows an error text.
        DeviceRead.request(o)?.let { return ImportOutcome.NeedsDeviceRead(it) }
        return when {
            code == "needs_link" -> ImportOutcome.NeedsLink(error ?: "Incolla il link dell'annuncio su Airbnb o Booking.")
            code == "same_cin" -> ImportOutcome.SameCinConflict(error ?: "Questo CIN è già di un'altra casa.")
            // A 401 always uses the local text and ignores the server's `error`.
            status == 401 -> ImportOutcome.Failed("Sessione scaduta, effettua di nuovo l'accesso.")
            status == 403 -> ImportOutcome.Failed(error ?: "Il tuo ruolo non consente di importare annunci.")
            status == 429 -> ImportOutcome.Failed(error ?: "Troppe richieste, riprova tra qualche minuto.")
            else -> ImportOutcome.Failed(error ?: TEMPORARY)
        }
    }

    /** Decode the preview response. */
    fun previewOutcome(status: Int, text: String): ImportOutcome<ImportPreview> {
        // A body that is not a JSON object becomes null. Non-2xx statuses still get a status-based
        // message, while a 2xx response then fails as TEMPORARY.
        val o = runCatching { json.parseToJsonElement(text) }.getOrNull().obj()
        if (status !in 200..299) return failure(status, o)

        val p = o?.get("preview").obj() ?: return ImportOutcome.Failed(TEMPORARY)
        val source = p["source"].obj()?.source() ?: return ImportOutcome.Failed(TEMPORARY)

        val fields = buildList {
            for (el in p.arr("fields")) {
                val f = el.obj() ?: continue
                val key = f.str("key") ?: continue
                val imported = f["imported"] ?: JsonNull
                // A missing `imported` and an explicit JSON null are treated alike. Such a field
                // never reaches review.
                if (imported is JsonNull) continue // the import did not carry this field
                add(ImportField(
                    key = key,
                    label = f.str("label") ?: key,
                    imported = imported,
                    current = f["current"]?.takeUnless { it is JsonNull },
                    status = FieldStatus.from(f.str("status")),
                    merge = f.str("mode") == "merge",
                    added = f.arr("added").mapNotNull { (it as? JsonPrimitive)?.contentOrNull },
                    selected = f.bool("selected") ?: false,
                    note = f.str("note"),
                    importedText = f.str("importedText")?.takeIf { it.isNotBlank() },
                    currentText = f.str("currentText")?.takeIf { it.isNotBlank() },
                ))
            }
        }

        val ph = p["photos"].obj()
        val extras = p["extras"].obj()
        return ImportOutcome.Ok(ImportPreview(
            propertyId = p.str("propertyId"),
            source = source,
            notice = p.str("notice")?.takeIf { it.isNotBlank() },
            partial = p.bool("partial") ?: false,
            savedLinks = p.arr("savedLinks").mapNotNull { it.obj()?.source() },
            sameCin = p["sameCin"].obj()?.let { s ->
                s.str("propertyId")?.let { id -> SameCin(id, s.str("title") ?: "un'altra casa") }
            },
            fields = fields,
            photosCurrentCount = ph?.int("currentCount") ?: 0,
            photosSelected = ph?.bool("selected") ?: false,
            photos = (ph?.arr("items") ?: emptyList()).mapNotNull { el ->
                val it = el.obj() ?: return@mapNotNull null
                val url = it.str("url") ?: return@mapNotNull null
                // Without a `key`, the URL doubles as the photo key.
                ImportPhoto(url, it.str("key") ?: url, it.bool("alreadyImported") ?: false)
            },
            rating = (extras?.get("rating") as? JsonPrimitive)?.doubleOrNull,
            reviewCount = extras?.int("reviewCount"),
        ))
    }

    /** Decode the apply (commit) response. */
    fun applyOutcome(status: Int, text: String): ImportOutcome<ImportResult> {
        val o = runCatching { json.parseToJsonElement(text) }.getOrNull().obj()
        if (status !in 200..299) return failure(status, o)

        val r = o?.get("result").obj() ?: return ImportOutcome.Failed(TEMPORARY)
        val propertyId = r.str("propertyId") ?: return ImportOutcome.Failed(TEMPORARY)
        val ph = r["photos"].obj()
        return ImportOutcome.Ok(ImportResult(
            propertyId = propertyId,
            created = r.bool("created") ?: false,
            written = r.arr("fields").count { it.obj()?.str("outcome") == "written" },
            photosAdded = ph?.int("added") ?: 0,
            photosFailed = ph?.int("failed") ?: 0,
            warning = r.str("warning")?.takeIf { it.isNotBlank() },
        ))
    }

    /**
     * Build the JSON body for the preview request.
     *
     * A blank [url] is sent as null; [payload] is included only when a device read result is present.
     */
    fun previewBody(
        propertyId: String?,
        url: String?,
        payload: DevicePayload? = null,
    ): String = buildJsonObject {
        // A null [propertyId] is written as JSON null, not left out.
        put("propertyId", propertyId)
        // Whitespace-only input is sent as JSON null, like a null [url].
        put("url", url?.trim()?.ifEmpty { null })
        if (payload != null) put("devicePayload", DeviceRead.payloadJson(payload))
    }.toString()

    /** The choice a field starts with: `New` is taken only when the server pre-selected it, `Different` keeps, the rest have no choice. */
    fun defaultChoice(f: ImportField): FieldChoice = when (f.status) {
        FieldStatus.New -> if (f.selected) FieldChoice.Take else FieldChoice.Keep
        FieldStatus.Different -> FieldChoice.Keep
        FieldStatus.Same, FieldStatus.Unsupported -> FieldChoice.None
    }

    /** The photos checked on open. Every newly importable photo when selected=true. */
    fun defaultPhotos(p: ImportPreview): Set<String> =
        if (p.photosSelected) p.photos.filter { !it.alreadyImported }.mapTo(mutableSetOf()) { it.url }
        else emptySet()

    /** Collect the taken fields and the chosen, not yet imported photos into what gets applied. */
    fun plan(p: ImportPreview, choices: Map<String, FieldChoice>, photos: Set<String>): ApplyPlan {
        // Insertion order follows the preview's field order, and that order carries into the
        // request body.
        val values = LinkedHashMap<String, JsonElement>()
        val replace = mutableListOf<String>()
        for (field in p.fields) {
            // A field with no entry in [choices] counts as not taken.
            if (choices[field.key] != FieldChoice.Take) continue
            when (field.status) {
                FieldStatus.New -> values[field.key] = field.imported
                FieldStatus.Different -> {
                    values[field.key] = field.imported
                    // Only `Different` fields go in `replace`, so `replace` is always a subset of
                    // the keys in `values`.
                    replace += field.key
                }
                // `Same` and `Unsupported` fields are never written, even if marked `Take`.
                FieldStatus.Same, FieldStatus.Unsupported -> Unit
            }
        }
        // Walking the preview's photos keeps preview order. URLs not in the preview and already
        // imported photos are dropped even if checked.
        val photoUrls = p.photos.filter { it.url in photos && !it.alreadyImported }.map { it.url }
        return ApplyPlan(values, replace, photoUrls)
    }

    /** A new property needs a title from the plan. */
    fun missingTitle(p: ImportPreview, plan: ApplyPlan): Boolean =
        p.propertyId == null && !plan.values.containsKey("title")

    /** Build the JSON body for the apply request. */
    fun applyBody(
        propertyId: String?,
        source: ImportSource,
        plan: ApplyPlan,
        allowDuplicateCin: Boolean,
    ): String = buildJsonObject {
        put("propertyId", propertyId)
        put("source", buildJsonObject {
            put("platform", source.platform)
            put("url", source.url)
        })
        put("values", JsonObject(plan.values))
        put("replace", buildJsonArray {
            for (key in plan.replace) add(JsonPrimitive(key))
        })
        put("photos", buildJsonArray {
            for (url in plan.photos) add(JsonPrimitive(url))
        })
        put("allowDuplicateCin", allowDuplicateCin)
    }.toString()

    /** A user-facing summary line for an apply result. */
    fun resultText(r: ImportResult): String = buildList {
        add(when {
            // `created` takes priority over the field count. `photosFailed` never appears in this
            // text.
            r.created -> "Casa creata"
            r.written == 0 -> "Nessun campo cambiato"
            r.written == 1 -> "1 campo aggiornato"
            else -> "${r.written} campi aggiornati"
        })
        if (r.photosAdded > 0) add(
            if (r.photosAdded == 1) "1 foto aggiunta" else "${r.photosAdded} foto aggiunte"
        )
    }.joinToString(", ") + "."

    /** Readable one line for a field value in the review list. */
    fun display(key: String, v: JsonElement?): String = when {
        v == null -> "Vuoto"
        // An unknown type code is shown as is.
        key == "type" -> (v as? JsonPrimitive)?.contentOrNull
            ?.let { code -> propertyTypeOptions.firstOrNull { it.first == code }?.second ?: code }
            ?: "Vuoto"
        key == "position" -> v.obj()?.let {
            val lat = (it["lat"] as? JsonPrimitive)?.doubleOrNull
            val lng = (it["lng"] as? JsonPrimitive)?.doubleOrNull
            if (lat != null && lng != null) "${coord(lat)}, ${coord(lng)}" else null
        } ?: "Vuoto"
        // Only whole numbers show. A value like 50.5 shows as "Vuoto".
        key == "sizeSqm" -> (v as? JsonPrimitive)?.intOrNull?.let { "$it m²" } ?: "Vuoto"
        v is JsonArray -> v.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            .takeIf { it.isNotEmpty() }?.joinToString(", ") ?: "Vuoto"
        // Blank text shows as "Vuoto". Numbers and booleans show their literal text.
        v is JsonPrimitive -> v.contentOrNull?.trim()?.takeIf { it.isNotEmpty() } ?: "Vuoto"
        else -> "Vuoto"
    }

    /** "+3 servizi: WiFi, A/C, ..." for a merge field. */
    fun mergeText(f: ImportField): String {
        val n = f.added.size
        return when {
            n == 0 -> "Nessun servizio nuovo"
            n == 1 -> "+1 servizio: ${f.added[0]}"
            else -> {
                // At most six names are listed. With 8 added the text is "+8 servizi: " plus six
                // names and "…".
                val head = f.added.take(6).joinToString(", ")
                "+$n servizi: $head${if (f.added.size > 6) "…" else ""}"
            }
        }
    }

    /**
     * Italian locale uses a decimal comma, e.g. 45.4642 gives "45,46420".
     */
    private fun coord(d: Double) = String.format(Locale.ITALY, "%.5f", d)

    /**
     * Turn a platform id into a readable name.
     *
     * Unknown ids get their first letter capitalised; an empty id stays empty.
     */
    fun platformName(p: String) = when (p) {
        "airbnb" -> "Airbnb"
        "booking" -> "Booking.com"
        "" -> p
        else -> p.replaceFirstChar { it.uppercase() }
    }

    /** Field values to write, keys whose current value gets replaced, and photo URLs to copy. */
    data class ApplyPlan(
        val values: Map<String, JsonElement>,
        val replace: List<String>,
        val photos: List<String>,
    ) {
        /**
         * `replace` is not checked, because every key in it is also in `values`.
         */
        val isEmpty get() = values.isEmpty() && photos.isEmpty()
    }
}
