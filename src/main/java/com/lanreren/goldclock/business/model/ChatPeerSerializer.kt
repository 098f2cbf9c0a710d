/*
 * Converts a ChatPeer to and from one string, using its key when writing and ChatPeer.of when
 * reading.
 */
package com.lanreren.goldclock.business.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Wire format for [ChatPeer] — a single string key (`"team"` or the uid). */
object ChatPeerSerializer : KSerializer<ChatPeer> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("ChatPeer", PrimitiveKind.STRING)
    /**
     * Writes "team" for the team thread and the stored lowercased id for a direct thread.
     */
    override fun serialize(encoder: Encoder, value: ChatPeer) = encoder.encodeString(value.key)
    /**
     * Lowercases the input, so "ABC" decodes to a direct peer "abc"; an empty string or "Team"
     * decodes to the team thread.
     */
    override fun deserialize(decoder: Decoder): ChatPeer = ChatPeer.of(decoder.decodeString())
}
