/*
 * Reads strings in lowercase and writes them unchanged, so text that has capitals does not come
 * back the same after a round trip.
 */
package com.lanreren.goldclock.business.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object LowercaseSerializer : KSerializer<String> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("LowercaseString", PrimitiveKind.STRING)

    /**
     * Writes the value as given, so "Sending" stays "Sending" and only becomes "sending" when read
     * back.
     */
    override fun serialize(encoder: Encoder, value: String) = encoder.encodeString(value)

    /**
     * Kotlin's lowercase() does not depend on locale, so "FAILED" decodes to "failed" on any
     * device.
     */
    override fun deserialize(decoder: Decoder): String =
        decoder.decodeString().lowercase()
}
