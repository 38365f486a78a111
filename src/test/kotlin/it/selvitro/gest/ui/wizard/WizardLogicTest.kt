/*
 * Exercises the wizard's plain functions: canContinue, which opens each WizardStep only when that
 * step's fields pass; sanitizeCode; and onboardingBody, which turns a WizardForm into the
 * OnboardingBody the API receives. The body is checked both as objects and through its JSON
 * encoding, so the field names the server reads are covered too.
 */
package it.selvitro.gest.ui.wizard

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WizardLogicTest {
    /**
     * A form that passes the Who step. The other cases copy it and change one field at a time.
     */
    private val who = WizardForm(firstName = "Anna", lastName = "Rossi", phone = "333 123 4567", role = "owner")

    @Test
    fun stepsOpenOnlyWhenTheirFieldsAreValid() {
        assertTrue(canContinue(WizardStep.Who, who))
        // A five-digit phone fails, and so does a missing role.
        assertFalse(canContinue(WizardStep.Who, who.copy(phone = "12345")))
        assertFalse(canContinue(WizardStep.Who, who.copy(role = null)))

        val biz = who.copy(businessName = "Casa Anna", propertiesCount = "1")
        // A VAT number with the IT prefix and spaces passes, while four digits do not.
        assertTrue(canContinue(WizardStep.Business, biz.copy(vatNumber = "IT 123 456 789 01")))
        assertFalse(canContinue(WizardStep.Business, biz.copy(vatNumber = "1234")))

        val twins = biz.copy(houses = listOf(HouseDraft(title = "Casa Mare"), HouseDraft(title = " casa mare ")))
        // Titles that differ only in case and surrounding spaces count as the same house and block
        // the step. A single house passes unless an import is still running.
        assertFalse(canContinue(WizardStep.Property, twins))
        assertTrue(canContinue(WizardStep.Property, biz.copy(houses = listOf(HouseDraft(title = "Casa Mare")))))
        assertFalse(canContinue(WizardStep.Property, biz.copy(houses = listOf(HouseDraft(title = "Casa Mare"))), importing = true))

        val account = biz.copy(email = "anna@example.it", password = "Segreta12", acceptedTerms = true)
        assertTrue(canContinue(WizardStep.Account, account))
        // The same password without its capital letter fails, and so do unaccepted terms.
        assertFalse(canContinue(WizardStep.Account, account.copy(password = "segreta12")))
        assertFalse(canContinue(WizardStep.Account, account.copy(acceptedTerms = false)))

        // Separators are dropped and the ninth digit is cut, so "1234-5678 9" becomes "12345678".
        // The Verify step then needs exactly eight digits.
        assertEquals("12345678", sanitizeCode("1234-5678 9"))
        assertTrue(canContinue(WizardStep.Verify, account.copy(code = "12345678")))
        assertFalse(canContinue(WizardStep.Verify, account.copy(code = "1234567")))
    }

    @Test
    fun onboardingBodyCarriesTheWizardAnswersUnderTheApiNames() {
        val listing = ImportedListing(platform = "airbnb", url = "https://www.airbnb.it/rooms/1", title = "Casa Mare", bedrooms = 2)
        val house = HouseDraft(
            title = " Casa Mare ", listings = listOf(listing), extraChannels = listOf("vrbo"),
            modes = mapOf("vrbo" to "ical"), icals = mapOf("vrbo" to " https://www.vrbo.com/ical/9.ics "),
        )
        // The input has padded names, a dashed VAT number and no role, to show how the body trims
        // and normalizes them and what it fills in.
        val body = onboardingBody(who.copy(businessName = " Anna ", vatNumber = " IT 123-456 ", role = null, houses = listOf(house)))

        val o = Json.parseToJsonElement(Json.encodeToString(OnboardingBody.serializer(), body)).jsonObject
        assertEquals("Anna", o["firstName"]!!.jsonPrimitive.content)
        // "333 123 4567" is sent as "+39 3331234567". A null role goes out as "owner", and
        // propertiesCount, never set on this form, as "1".
        assertEquals("+39 3331234567", o["phone"]!!.jsonPrimitive.content)
        assertEquals("owner", o["role"]!!.jsonPrimitive.content)
        // " IT 123-456 " loses its spaces and dash and becomes "IT123456".
        assertEquals("IT123456", o["vatNumber"]!!.jsonPrimitive.content)
        assertEquals("1", o["propertiesCount"]!!.jsonPrimitive.content)
        val h = o["houses"]!!.jsonArray[0].jsonObject
        assertEquals("Casa Mare", h["title"]!!.jsonPrimitive.content)
        assertEquals(2, h["imported"]!!.jsonObject["bedrooms"]!!.jsonPrimitive.content.toInt())
        // The imported Airbnb listing goes through channex with its page URL and no calendar. The
        // extra vrbo channel in ical mode carries its trimmed calendar link and no URL.
        val (airbnb, vrbo) = body.houses[0].channels
        assertEquals(OnboardingChannel("airbnb", "channex", null, "https://www.airbnb.it/rooms/1"), airbnb)
        assertEquals(OnboardingChannel("vrbo", "ical", "https://www.vrbo.com/ical/9.ics", null), vrbo)
        // A VAT number made only of spaces is sent as null.
        assertNull(onboardingBody(who.copy(vatNumber = "  ")).vatNumber)
    }
}
