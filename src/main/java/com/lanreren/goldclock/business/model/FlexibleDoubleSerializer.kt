package com.lanreren.goldclock.business.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Accepts doubles sent either as JSON number literals or as numeric
 * strings ("32.0838").
 *
 * Any other primitive (a bool, null, or an unparseable string) reads
 * as 0.0. It always writes a plain double.
 */
object FlexibleDoubleSerializer : KSerializer<Double> {
    /**
     * The descriptor is declared as a DOUBLE primitive, so schemas see a plain number even though
     * strings are accepted on read.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("FlexibleDouble", PrimitiveKind.DOUBLE)

    override fun serialize(encoder: Encoder, value: Double) {
        encoder.encodeDouble(value)
    }

    override fun deserialize(decoder: Decoder): Double {
        // Non-JSON formats have no element tree to inspect, so they get the strict double read
        // with no string or fallback handling.
        val jsonDecoder = decoder as? JsonDecoder
            ?: return decoder.decodeDouble()
        val primitive = jsonDecoder.decodeJsonElement().jsonPrimitive
        // A quoted "32.0838" fails doubleOrNull when parsed as a string primitive, so the raw
        // content is parsed as text next. A JSON null lands on 0.0.
        return primitive.doubleOrNull
            ?: primitive.content.toDoubleOrNull()
            ?: 0.0
    }
}
