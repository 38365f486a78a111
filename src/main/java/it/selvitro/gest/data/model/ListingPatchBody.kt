/*
 * Turns a partial edit of a listing into the JSON object sent as a PATCH body. Each constructor
 * property holds a three-state ListingPatchField, and callers set only the properties they want to
 * change through named arguments. toJson then runs a single local helper over every property in a
 * fixed order. The helper encodes set values with BkJson and the serializer that matches the
 * property's type, and it collects the keys in one map that belongs only to that call. Nothing is
 * shared between calls, so the same instance can be serialized again and again.
 */
package it.selvitro.gest.data.model

import it.selvitro.core.model.BkJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * Body del PATCH di un annuncio. Ogni campo usa [ListingPatchField]:
 * default `Omitted` esclude la chiave, `Value(x)` la setta, `Null` la manda
 * esplicitamente `null` (clear).
 *
 * [toJson] costruisce manualmente il [JsonObject]: un campo `Omitted` manca
 * dal JSON, mentre `Null` emette sempre `"chiave": null`.
 */
data class ListingPatchBody(
    val title: ListingPatchField<String> = ListingPatchField.Omitted,
    val description: ListingPatchField<String> = ListingPatchField.Omitted,
    val pricePerNight: ListingPatchField<Double> = ListingPatchField.Omitted,
    val cleaningFee: ListingPatchField<Double> = ListingPatchField.Omitted,
    val touristTax: ListingPatchField<Double> = ListingPatchField.Omitted,
    val extraGuestFee: ListingPatchField<Double> = ListingPatchField.Omitted,
    val extraGuestThreshold: ListingPatchField<Int> = ListingPatchField.Omitted,
    val minStay: ListingPatchField<Int> = ListingPatchField.Omitted,
    val maxStay: ListingPatchField<Int> = ListingPatchField.Omitted,
    val guests: ListingPatchField<Int> = ListingPatchField.Omitted,
    val bedrooms: ListingPatchField<Int> = ListingPatchField.Omitted,
    val beds: ListingPatchField<Int> = ListingPatchField.Omitted,
    val bathrooms: ListingPatchField<Int> = ListingPatchField.Omitted,
    val houseRules: ListingPatchField<String> = ListingPatchField.Omitted,
    val checkInStart: ListingPatchField<String> = ListingPatchField.Omitted,
    val checkInEnd: ListingPatchField<String> = ListingPatchField.Omitted,
    val checkOut: ListingPatchField<String> = ListingPatchField.Omitted,
    val cancellationPolicy: ListingPatchField<String> = ListingPatchField.Omitted,
    val bookingMode: ListingPatchField<String> = ListingPatchField.Omitted,
    val amenities: ListingPatchField<List<String>> = ListingPatchField.Omitted,
    val seasonalPricing: ListingPatchField<List<ListingSeasonDTO>> = ListingPatchField.Omitted,
    val securityDeposit: ListingPatchField<Double> = ListingPatchField.Omitted,
    val lateCheckinFee: ListingPatchField<Double> = ListingPatchField.Omitted,
    val weeklyDiscount: ListingPatchField<Double> = ListingPatchField.Omitted,
    val monthlyDiscount: ListingPatchField<Double> = ListingPatchField.Omitted,
    val highlights: ListingPatchField<List<ListingHighlightDTO>> = ListingPatchField.Omitted,
    val safetyFeatures: ListingPatchField<List<String>> = ListingPatchField.Omitted,
    val sleepingArrangements: ListingPatchField<List<ListingSleepingRowDTO>> = ListingPatchField.Omitted,
    val type: ListingPatchField<String> = ListingPatchField.Omitted,
    val addressStreet: ListingPatchField<String> = ListingPatchField.Omitted,
    val addressCity: ListingPatchField<String> = ListingPatchField.Omitted,
    val addressZip: ListingPatchField<String> = ListingPatchField.Omitted,
    val addressProvince: ListingPatchField<String> = ListingPatchField.Omitted,
    val cinCode: ListingPatchField<String> = ListingPatchField.Omitted,
) {
    // Builds a new map on each call and leaves the instance unchanged. For example,
    // ListingPatchBody(title = Value("Casa"), cleaningFee = Null).toJson() yields
    // {"title":"Casa","cleaningFee":null}, and every other key is absent.
    fun toJson(): JsonObject {
        // LinkedHashMap keeps insertion order, so the JSON keys come out in the order of the put
        // calls below. Each key is written at most once; a repeated key would overwrite the
        // earlier entry.
        val map = LinkedHashMap<String, JsonElement>()
        // These serializers are created once per call and reused by every put that takes a String,
        // Double or Int.
        val stringSerializer = String.serializer()
        val doubleSerializer = Double.serializer()
        val intSerializer = Int.serializer()

        // The shared T ties each field to a serializer of the same type, so a mismatched pairing
        // fails at compile time rather than at encoding time.
        fun <T> put(
            key: String,
            field: ListingPatchField<T>,
            serializer: KSerializer<T>,
        ) {
            when (field) {
                // No entry is added, which is what makes this state differ from Null in the
                // output.
                ListingPatchField.Omitted -> Unit
                // JsonNull is written directly because the serializers here are for non-nullable
                // types and could not encode a null value.
                ListingPatchField.Null -> map[key] = JsonNull
                is ListingPatchField.Value -> map[key] =
                    BkJson.encodeToJsonElement(serializer, field.value)
            }
        }

        // Keys are written as string literals, so renaming a property does not change its wire
        // name; the two have to be kept in step by hand.
        put("title", title, stringSerializer)
        put("description", description, stringSerializer)
        put("pricePerNight", pricePerNight, doubleSerializer)
        put("cleaningFee", cleaningFee, doubleSerializer)
        put("touristTax", touristTax, doubleSerializer)
        put("extraGuestFee", extraGuestFee, doubleSerializer)
        put("extraGuestThreshold", extraGuestThreshold, intSerializer)
        put("minStay", minStay, intSerializer)
        put("maxStay", maxStay, intSerializer)
        put("guests", guests, intSerializer)
        put("bedrooms", bedrooms, intSerializer)
        put("beds", beds, intSerializer)
        put("bathrooms", bathrooms, intSerializer)
        put("houseRules", houseRules, stringSerializer)
        put("checkInStart", checkInStart, stringSerializer)
        put("checkInEnd", checkInEnd, stringSerializer)
        put("checkOut", checkOut, stringSerializer)
        put("cancellationPolicy", cancellationPolicy, stringSerializer)
        put("bookingMode", bookingMode, stringSerializer)
        // List fields use ListSerializer, so Value(emptyList()) produces [], which is distinct
        // from both null and a missing key.
        put("amenities", amenities, ListSerializer(stringSerializer))
        // Each DTO list is encoded with that DTO's own serializer(), so the nested objects follow
        // the DTO's serial field names.
        put("seasonalPricing", seasonalPricing, ListSerializer(ListingSeasonDTO.serializer()))
        put("securityDeposit", securityDeposit, doubleSerializer)
        put("lateCheckinFee", lateCheckinFee, doubleSerializer)
        put("weeklyDiscount", weeklyDiscount, doubleSerializer)
        put("monthlyDiscount", monthlyDiscount, doubleSerializer)
        put("highlights", highlights, ListSerializer(ListingHighlightDTO.serializer()))
        put("safetyFeatures", safetyFeatures, ListSerializer(stringSerializer))
        put("sleepingArrangements", sleepingArrangements, ListSerializer(ListingSleepingRowDTO.serializer()))
        put("type", type, stringSerializer)
        put("addressStreet", addressStreet, stringSerializer)
        put("addressCity", addressCity, stringSerializer)
        put("addressZip", addressZip, stringSerializer)
        put("addressProvince", addressProvince, stringSerializer)
        // A new constructor property needs its own put call here; without one it is never emitted,
        // whatever state it holds.
        put("cinCode", cinCode, stringSerializer)
        // The map is wrapped as-is, so the object contains exactly the keys added by the put calls
        // and may be empty when every field is Omitted.
        return JsonObject(map)
    }
}
