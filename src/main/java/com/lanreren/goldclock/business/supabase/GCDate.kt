/*
 * GCDate serializes by handing every step to IsoInstantSerializer, so it goes over the wire
 * exactly like a bare Instant.
 */
package com.lanreren.goldclock.business.supabase

import com.lanreren.goldclock.business.model.IsoInstantSerializer
import kotlinx.serialization.Serializable
import java.time.Instant

/** A timestamp sent to the server as an ISO-8601 string (an RPC parameter). */
@Serializable(with = GCDate.Serializer::class)
class GCDate(val instant: Instant) {
    object Serializer : kotlinx.serialization.KSerializer<GCDate> {
        /**
         * Sharing the descriptor lets formats treat a GCDate as that serializer's string kind.
         */
        override val descriptor = IsoInstantSerializer.descriptor
        override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: GCDate) =
            IsoInstantSerializer.serialize(encoder, value.instant)
        override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder) =
            GCDate(IsoInstantSerializer.deserialize(decoder))
    }
}
