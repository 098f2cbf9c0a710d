package com.lanreren.goldclock.business.model

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Tolerant ISO-8601 ↔ Instant serializer. Decoder side accepts any of:
 *   - "2026-05-08T12:34:56Z"
 *   - "2026-05-08T12:34:56.123Z"
 *   - "2026-05-08T12:34:56+00:00"
 *   - "2026-05-08"     (date-only — coerces to start-of-day UTC)
 * Blank or unparseable values decode to Instant.EPOCH.
 * Encoder writes DateTimeFormatter.ISO_INSTANT, e.g. "2026-05-08T12:34:56Z".
 */
object IsoInstantSerializer : KSerializer<Instant> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("Instant", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Instant) {
        encoder.encodeString(DateTimeFormatter.ISO_INSTANT.format(value))
    }

    override fun deserialize(decoder: Decoder): Instant {
        val raw = decoder.decodeString()
        // A failed parse decodes to EPOCH instead of throwing, so one bad field never fails the
        // whole record.
        return parse(raw) ?: Instant.EPOCH
    }

    fun parse(s: String): Instant? {
        val trimmed = s.trim()
        // Each return below leaves parse itself, because runCatching is inline; a thrown parse
        // error falls through to the next attempt.
        if (trimmed.isEmpty()) return null
        // Try offset-aware first.
        runCatching { return OffsetDateTime.parse(trimmed).toInstant() }
        // Then naive UTC instant.
        runCatching { return Instant.parse(trimmed) }
        // Then date-only (interpreted as start-of-day UTC).
        runCatching {
            // Only the first 10 characters are read, so "2026-05-08T99:00" with a bad time still
            // becomes midnight UTC on that date.
            val d = LocalDate.parse(trimmed.take(10))
            return d.atStartOfDay(ZoneOffset.UTC).toInstant()
        }
        return null
    }
}
