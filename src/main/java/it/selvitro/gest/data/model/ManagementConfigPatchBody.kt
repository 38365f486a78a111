/*
 * Carries the same optional management settings as a patch and builds its JSON object by hand,
 * with one key per property instead of a serializer.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.json.JsonObject

data class ManagementConfigPatchBody(
    val commissionPercent: Double? = null,
    val commissionBase: String? = null,
    val channelFeePercent: Double? = null,
    val taxWithholdingPercent: Double? = null,
    val cityTaxAdultNight: Double? = null
) {
    /**
     * Each value passes through jsonOrNull under its own key; linkedMapOf keeps insertion order,
     * so keys come out in declaration order.
     */
    fun toJson(): JsonObject = JsonObject(
        linkedMapOf(
            "commissionPercent" to jsonOrNull(commissionPercent),
            "commissionBase" to jsonOrNull(commissionBase),
            "channelFeePercent" to jsonOrNull(channelFeePercent),
            "taxWithholdingPercent" to jsonOrNull(taxWithholdingPercent),
            "cityTaxAdultNight" to jsonOrNull(cityTaxAdultNight)
        )
    )
}
