/**
 * API stand-in (not part of the app), sign-up and import area: onboarding (creates the new
 * host's organization, profile, houses and iCal channels), the onboarding listing import, the
 * listing import preview/apply and the device-read extractor. The stand-in never fetches a page
 * from the web: without a device-read payload it asks the app to read the page on the device,
 * and reads title, description and photos from the HTML the app sends back.
 */
package it.selvitro.stubs

import it.selvitro.gest.data.model.ListingDetailDTO
import it.selvitro.gest.data.model.ProfileDTO
import it.selvitro.gest.data.model.gestJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object OnboardingApi {
    /** Reads the page once it has loaded; `evaluateJavascript` hands the JSON string back. */
    private const val SCRIPT = "(function(){if(document.readyState!=='complete')return JSON.stringify({ready:false});" +
        "return JSON.stringify({ready:true,url:location.href,html:document.documentElement.outerHTML});})()"

    fun routes(r: Router) {
        r.post("$API/onboarding") { c -> onboarding(c) }
        r.post("$API/onboarding/import") { c ->
            val b = c.json()
            val url = b.str("url")?.trim()
            if (url == null || !url.startsWith("http")) {
                return@post ok(buildJsonObject { put("ok", false); put("error", "Link non valido: incolla il link dell'annuncio.") })
            }
            val payload = b["devicePayload"] as? JsonObject
            val page = payload?.let { Page(it.str("html").orEmpty()) }
            ok(buildJsonObject {
                put("ok", true)
                putJsonObject("listing") {
                    put("platform", platform(url))
                    put("url", url)
                    page?.title?.let { put("title", it) }
                    page?.description?.let { put("description", it) }
                    page?.let { p -> putJsonArray("photos") { p.photos.forEach { add(JsonPrimitive(it)) } } }
                    put("partial", page?.title == null)
                }
                if (payload == null) putJsonObject("needsDeviceRead") { put("platform", platform(url)); put("readUrl", url) }
            })
        }
        r.get("$API/listing-import/extractor") { c ->
            ok(buildJsonObject {
                putJsonObject("extractor") {
                    put("version", 1)
                    put("platform", c.q("platform") ?: "booking")
                    put("script", SCRIPT)
                    put("pollMs", 1000)
                    put("readyTimeoutMs", 30000)
                }
            })
        }
        r.post("$API/listing-import/preview") { c -> preview(c) }
        r.post("$API/listing-import/apply") { c -> apply(c) }
    }

    private fun platform(url: String) = when {
        "airbnb." in url -> "airbnb"
        "booking.com" in url -> "booking"
        else -> "other"
    }

    /** What a listing page says about itself (Open Graph tags, else the title tag). */
    private class Page(private val html: String) {
        private fun meta(name: String) =
            Regex("<meta[^>]+(?:property|name)=[\"']$name[\"'][^>]*content=[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE)
                .findAll(html).map { it.groupValues[1].replace("&amp;", "&").trim() }.filter { it.isNotEmpty() }.toList()

        val title = meta("og:title").firstOrNull()
            ?: Regex("<title>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).find(html)
                ?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }
        val description = meta("og:description").firstOrNull() ?: meta("description").firstOrNull()
        val photos = meta("og:image").distinct().take(20)
    }

    private fun onboarding(c: Call): Reply {
        val u = c.user()
        val b = c.json()
        fun JsonObject.any(key: String) = str(key)?.trim()?.takeIf(String::isNotEmpty)
        val first = b.any("firstName")
        val last = b.any("lastName")
        val houses = b["houses"] as? JsonArray
        if (first == null || last == null || houses == null) {
            return Reply(422, buildJsonObject { put("ok", false); put("error", "Completa nome, cognome e case.") }.toString())
        }
        val business = b.any("businessName") ?: "$first $last"
        if (u.orgId == null) {
            val org = Org(c.s.newId("org"), business, b.any("vatNumber"), u.email)
            c.s.orgs += org
            u.orgId = org.id
        }
        u.profile = ProfileDTO(first, last, b.any("phone"), business)
        val results = houses.map { el ->
            val h = el.jsonObject
            val title = h.any("title") ?: return@map buildJsonObject { put("title", ""); put("error", "Titolo mancante.") }
            val imp = h["imported"] as? JsonObject
            fun num(key: String) = (imp?.get(key) as? JsonPrimitive)?.doubleOrNull
            val p = c.s.newProperty(u.orgId, u.id, title, h.any("city") ?: imp?.str("city"), h.any("type"), (h["guests"] as? JsonPrimitive)?.intOrNull)
            p.listing = p.listing.copy(
                description = imp?.str("description"), cinCode = imp?.str("cin"), bedrooms = num("bedrooms")?.toInt() ?: 1,
                beds = num("beds")?.toInt(), bathrooms = num("bathrooms")?.toInt() ?: 1, lat = num("lat"), lng = num("lng"),
            )
            (imp?.get("photos") as? JsonArray)?.take(20)?.forEach { (it as? JsonPrimitive)?.content?.let(p.photos::add) }
            val channels = (h["channels"] as? JsonArray).orEmpty().map { chEl ->
                val ch = chEl.jsonObject
                val platform = ch.any("platform").orEmpty()
                val mode = ch.any("mode") ?: "channex"
                val ical = ch.any("icalImportUrl")
                if (mode == "ical" && ical != null) {
                    val channel = Channel(c.s.newId("ch"), p.id, platform, icalImportUrl = ical, externalListingUrl = ch.any("listingUrl"))
                    c.s.channels += channel
                    ChannelsApi.sync(c.s, channel)
                }
                buildJsonObject {
                    put("platform", platform)
                    put("connected", mode == "ical" && ical != null)
                    put("channex", mode == "channex")
                }
            }
            buildJsonObject {
                put("title", title)
                put("propertyId", p.id)
                put("channels", JsonArray(channels))
                put("photosImported", p.photos.size)
            }
        }
        return ok(buildJsonObject { put("ok", true); put("houses", JsonArray(results)) })
    }

    private fun needs(code: String, error: String, vararg more: Pair<String, String>) =
        Fail(422, error, mapOf("code" to JsonPrimitive(code)) + more.map { it.first to JsonPrimitive(it.second) })

    private fun preview(c: Call): Reply {
        val org = c.org()
        val b = c.json()
        val p = b.str("propertyId")?.let { c.s.property(org, it) }
        val payload = b["devicePayload"] as? JsonObject
        val url = b.str("url") ?: payload?.str("url") ?: p?.importLinks?.lastOrNull()
            ?: c.s.channels.firstOrNull { it.propertyId == p?.id && it.externalListingUrl != null }?.externalListingUrl
            ?: throw needs("needs_link", "Incolla il link dell'annuncio su Airbnb o Booking.")
        if (payload == null) {
            throw needs("needs_device_read", "Serve leggere l'annuncio dal telefono.", "platform" to platform(url), "readUrl" to url)
        }
        val page = Page(payload.str("html").orEmpty())
        val fields = listOf(
            Triple("title", "Titolo", page.title) to p?.listing?.title,
            Triple("description", "Descrizione", page.description) to p?.listing?.description,
        ).filter { it.first.third != null }.map { (f, current) ->
            buildJsonObject {
                put("key", f.first)
                put("label", f.second)
                put("imported", f.third)
                current?.let { put("current", it) }
                put("status", if (current.isNullOrBlank()) "new" else if (current == f.third) "same" else "different")
                put("selected", true)
            }
        }
        return ok(buildJsonObject {
            putJsonObject("preview") {
                p?.let { put("propertyId", it.id) }
                putJsonObject("source") { put("platform", platform(url)); put("url", url) }
                put("partial", page.title == null)
                put("savedLinks", buildJsonArray {
                    p?.importLinks?.forEach { add(buildJsonObject { put("platform", platform(it)); put("url", it) }) }
                })
                put("fields", JsonArray(fields))
                putJsonObject("photos") {
                    put("currentCount", p?.photos?.size ?: 0)
                    put("selected", true)
                    put("items", buildJsonArray {
                        page.photos.forEach { add(buildJsonObject { put("url", it); put("alreadyImported", p?.photos?.contains(it) == true) }) }
                    })
                }
            }
        })
    }

    private fun apply(c: Call): Reply {
        val org = c.org()
        val b = c.json()
        val values = b["values"] as? JsonObject ?: JsonObject(emptyMap())
        val replace = (b["replace"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }
        val id = b.str("propertyId")
        val cin = values.str("cinCode")
        if (cin != null && (b["allowDuplicateCin"] as? JsonPrimitive)?.content != "true" &&
            c.s.props(org).any { it.id != id && it.listing.cinCode == cin }
        ) throw needs("same_cin", "Questo CIN è già di un'altra casa.")
        val created = id == null
        val p = id?.let { c.s.property(org, it) }
            ?: c.s.newProperty(org, c.user().id, values.str("title") ?: throw Fail(422, "Serve un titolo per la nuova casa."))
        val known = ListingDetailDTO.serializer().descriptor.let { d -> (0 until d.elementsCount).map(d::getElementName).toSet() }
        val fields = values.map { (key, v) ->
            val current: JsonElement? = gestJson.encodeToJsonElement(ListingDetailDTO.serializer(), p.listing).jsonObject[key]
            val outcome = when {
                key !in known || key in setOf("id", "slug", "status") -> "unsupported"
                current == null || current is JsonNull || created || key in replace -> {
                    p.listing = merge(ListingDetailDTO.serializer(), p.listing, JsonObject(mapOf(key to v)))
                    "written"
                }
                else -> "kept"
            }
            buildJsonObject { put("key", key); put("outcome", outcome) }
        }
        // A photo that is no web address can't be fetched: it counts as failed.
        val (photos, failed) = (b["photos"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }
            .filter { it !in p.photos }.partition { it.startsWith("https://") || it.startsWith("http://") }
        p.photos += photos
        (b["source"] as? JsonObject)?.str("url")?.let { if (it !in p.importLinks) p.importLinks += it }
        return ok(buildJsonObject {
            putJsonObject("result") {
                put("propertyId", p.id)
                put("created", created)
                put("fields", JsonArray(fields))
                putJsonObject("photos") { put("added", photos.size); put("failed", failed.size) }
            }
        })
    }
}
