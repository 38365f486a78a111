/*
 * Checks ListingImport's pure helpers from a server reply to a request body and back. A preview
 * reply is parsed, default field choices and photos come from it, the user's overrides become an
 * apply plan and a JSON body, and HTTP status and body pairs map to ImportOutcome cases. Only
 * strings and status codes go in, so neither a server nor the Android runtime is involved.
 */
package it.selvitro.gest.ui.listings.importer

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ListingImportTest {
    /**
     * One preview reply with every field status. Title is new and selected, guests differs from
     * its current value, city is unchanged, type is new with a lowercase value, and cin has a null
     * import. The second of the two photos is already imported.
     */
    private val reply = """{"preview":{"propertyId":null,"source":{"platform":"airbnb","url":"https://a/rooms/1"},
        "fields":[
          {"key":"title","label":"Nome","imported":"Casa Mare","status":"new","selected":true},
          {"key":"guests","label":"Ospiti","imported":4,"current":2,"status":"different"},
          {"key":"city","label":"Città","imported":"Lecce","current":"Lecce","status":"same"},
          {"key":"type","label":"Tipo","imported":"villa","status":"new"},
          {"key":"cin","label":"CIN","imported":null,"status":"new"}],
        "photos":{"currentCount":1,"selected":true,"items":[{"url":"p1"},{"url":"p2","alreadyImported":true}]}}}"""

    @Test
    fun previewChoicesBecomeTheApplyPlan() {
        val p = (ListingImport.previewOutcome(200, reply) as ImportOutcome.Ok).value
        // The cin field, whose imported value is null, is expected to be dropped, which leaves
        // four fields in reply order.
        assertEquals(listOf("title", "guests", "city", "type"), p.fields.map { it.key })
        // The shown value is capitalised, so the raw "villa" appears as "Villa".
        assertEquals("Villa", p.fields[3].importedShown)
        val choices = p.fields.associate { it.key to ListingImport.defaultChoice(it) }
        // The defaults asserted here: a new and selected field is taken (title), a different one
        // keeps the current value (guests), an unchanged one has no choice (city), and a new field
        // without selected true keeps (type). The comparison relies on associate keeping insertion
        // order.
        assertEquals(listOf(FieldChoice.Take, FieldChoice.Keep, FieldChoice.None, FieldChoice.Keep), choices.values.toList())
        // p2 is marked alreadyImported, so only p1 is preselected.
        assertEquals(setOf("p1"), ListingImport.defaultPhotos(p))

        // guests and city are overridden to Take. city is the same as before and stays out of
        // values, type stays on Keep, and only guests goes into replace because only it had a
        // current value. p2 is passed in but dropped because it was already imported.
        val plan = ListingImport.plan(p, choices + ("guests" to FieldChoice.Take) + ("city" to FieldChoice.Take), setOf("p1", "p2"))
        assertEquals(listOf("title", "guests"), plan.values.keys.toList())
        assertEquals(listOf("guests"), plan.replace)
        assertEquals(listOf("p1"), plan.photos)
        // An empty choice map leaves the title out of the plan, and missingTitle reports that.
        assertTrue(ListingImport.missingTitle(p, ListingImport.plan(p, emptyMap(), emptySet())))
        assertFalse(ListingImport.missingTitle(p, plan))

        val body = Json.parseToJsonElement(ListingImport.applyBody(null, p.source, plan, allowDuplicateCin = true)).jsonObject
        assertEquals("Casa Mare", body["values"]!!.jsonObject["title"]!!.jsonPrimitive.content)
        assertEquals("guests", body["replace"]!!.jsonArray.single().jsonPrimitive.content)
        assertEquals("true", body["allowDuplicateCin"]!!.jsonPrimitive.content)
    }

    @Test
    fun serverRefusalsMapToTheirOutcomes() {
        // A 422 with code needs_device_read becomes a device-read request that carries the
        // platform and readUrl from the body.
        val device = ListingImport.previewOutcome(422, """{"code":"needs_device_read","readUrl":"https://b/r","platform":"booking"}""")
        assertEquals(ImportOutcome.NeedsDeviceRead(DeviceReadRequest("booking", "https://b/r")), device)
        assertTrue(ListingImport.previewOutcome(409, """{"code":"same_cin","error":"CIN già usato"}""") is ImportOutcome.SameCinConflict)
        // A 401 maps to a fixed session-expired message whatever the error text is, and a 200 with
        // no result counts as a temporary failure.
        assertEquals(ImportOutcome.Failed("Sessione scaduta, effettua di nuovo l'accesso."), ListingImport.applyOutcome(401, """{"error":"x"}"""))
        assertEquals(ImportOutcome.Failed(ListingImport.TEMPORARY), ListingImport.applyOutcome(200, "{}"))
        val done = ListingImport.applyOutcome(200, """{"result":{"propertyId":"p9","created":true,"photos":{"added":2}}}""")
        // resultText builds its wording from created and photos.added, which is 2 here.
        assertEquals("Casa creata, 2 foto aggiunte.", ListingImport.resultText((done as ImportOutcome.Ok).value))
    }
}
