/*
 * Serializes GeofenceMode as a bare JSON integer, its raw code, and reads integers back through
 * GeofenceMode.of.
 */
package com.lanreren.goldclock.business.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object GeofenceModeSerializer : KSerializer<GeofenceMode> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("GeofenceMode", PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: GeofenceMode) {
        encoder.encodeInt(value.raw)
    }

    /**
     * An unknown integer, such as 7, decodes to OFF rather than failing, so a round trip turns it
     * into 0.
     */
    override fun deserialize(decoder: Decoder): GeofenceMode =
        GeofenceMode.of(decoder.decodeInt())
}
