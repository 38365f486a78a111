/*
 * Decodes an optional integer leniently from JSON and writes it back as a plain number or as null.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * An optional whole number that the server may write as `3`, `3.0` or `"3"`; anything else
 * reads as null.
 */
object SwiftIntSerializer : KSerializer<Int?> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("SwiftInt", PrimitiveKind.INT)

    override fun deserialize(decoder: Decoder): Int? {
        // Outside JSON decoding there is no element to inspect, so it falls back to a strict int
        // read.
        val element = (decoder as? JsonDecoder)?.decodeJsonElement() ?: return decoder.decodeInt()
        val primitive = element as? JsonPrimitive ?: return null
        // Integer text is tried first; otherwise the number is truncated. So 3.9 gives 3 and "3"
        // gives 3, while true, objects and null give null.
        return primitive.content.toIntOrNull() ?: primitive.doubleOrNull?.toInt()
    }

    override fun serialize(encoder: Encoder, value: Int?) {
        if (value == null) encoder.encodeNull() else encoder.encodeInt(value)
    }
}
