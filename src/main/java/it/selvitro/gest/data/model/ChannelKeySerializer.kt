/*
 * Encodes a ChannelKey as its raw string and decodes strings back through ChannelKey.from, so
 * every entry survives a round trip.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ChannelKeySerializer : KSerializer<ChannelKey> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("ChannelKey", PrimitiveKind.STRING)

    /**
     * Unrecognised input such as "vrbo" decodes to Other instead of failing, and it then
     * re-encodes as "other", so the original string is lost.
     */
    override fun deserialize(decoder: Decoder): ChannelKey =
        ChannelKey.from(decoder.decodeString())

    override fun serialize(encoder: Encoder, value: ChannelKey) {
        encoder.encodeString(value.raw)
    }
}
