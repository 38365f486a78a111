/*
 * Builds the JSON body for saving a property's accounting settings. toJson copies the property id,
 * the cost values and each channel rule into a JsonObject by hand, passing every optional value
 * through jsonOrNull. Every key is written on every call.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonObject

// Hand-rolled JsonObject: nullable fields are emitted as explicit `null`
// instead of being omitted.
data class AccountingSettingsBody(
    val propertyId: String,
    val costs: AccountingCostsDTO,
    val rules: List<AccountingRuleDTO>,
) {
    /**
     * Key names are spelled out here, so renaming a DTO property does not change the wire format,
     * and a new field is not sent until a put line is added.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("propertyId", JsonPrimitive(propertyId))
        putJsonObject("costs") {
            put("managementPercent", jsonOrNull(costs.managementPercent))
            put("managementBase", jsonOrNull(costs.managementBase))
            put("cleaningCost", jsonOrNull(costs.cleaningCost))
            put("monthlyFixedCost", jsonOrNull(costs.monthlyFixedCost))
            put("cityTaxAdultNight", jsonOrNull(costs.cityTaxAdultNight))
            put("cityTaxMaxNights", jsonOrNull(costs.cityTaxMaxNights))
            put("cityTaxExemptUnderAge", jsonOrNull(costs.cityTaxExemptUnderAge))
            put("cityTaxOfficeEmail", jsonOrNull(costs.cityTaxOfficeEmail))
        }
        // Rules keep their list order in the array; an empty list gives an empty array rather than
        // dropping the key.
        put("rules", buildJsonArray {
            for (r in rules) add(buildJsonObject {
                // The channel is non-nullable, so it is wrapped directly without jsonOrNull.
                put("channel", JsonPrimitive(r.channel))
                put("commissionPercent", jsonOrNull(r.commissionPercent))
                put("commissionVat", jsonOrNull(r.commissionVat))
                put("withholdingPercent", jsonOrNull(r.withholdingPercent))
                put("cityTaxCollectedBy", jsonOrNull(r.cityTaxCollectedBy))
            })
        })
    }
}
