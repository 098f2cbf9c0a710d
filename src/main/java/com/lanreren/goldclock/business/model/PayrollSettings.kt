package com.lanreren.goldclock.business.model

import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlinx.serialization.Serializable

@Serializable
data class PayrollSettings(
    var overtime: OvertimeRules = OvertimeRules(),
    /// User id → the wage history, kept sorted.
    @Serializable(with = WagesSerializer::class)
    var wages: Map<String, List<WageEntry>> = emptyMap(),
) {
    /// The hourly wage of the day key that was in force then (greatest
    /// effective date ≤ it); null when none was — or it lapsed to zero.
    fun wage(userID: String, on: String): Double? =
        wages[userID].orEmpty()
            .filter { it.from <= on }
            .maxOrNull()?.hourly?.takeIf { it > 0 }

    /// The wage in force now.
    fun wage(userID: String, now: Instant = Instant.now()): Double? =
        wage(userID, dayKey(now))

    /// The next step already set, if any.
    fun upcomingWage(userID: String, now: Instant = Instant.now()): WageEntry? =
        wages[userID].orEmpty().filter { it.from > dayKey(now) }.minOrNull()

    /// Sets the rate effective from the given day key. A null or non-positive
    /// rate is recorded as a 0 step when the worker already has a history.
    /// Re-setting the same effective date replaces it.
    fun setWage(hourly: Double?, userID: String, from: String) {
        val history = wages[userID].orEmpty()
        // Without any positive rate on record, a new rate takes effect for
        // all time.
        val effective = if (history.none { it.hourly > 0 } && hourly != null)
            "0000-01-01"
        else from
        // Dropping any entry at the same effective date first means a second set on one day
        // replaces the earlier one instead of leaving two rates with equal keys.
        val kept = history.filterNot { it.from == effective }.toMutableList()
        if (hourly != null && hourly > 0)
            // Rounds to cents: 12.345 becomes 1235 / 100.0 = 12.35.
            kept.add(WageEntry(effective, Math.round(hourly * 100) / 100.0))
        else if (history.isNotEmpty())
            // A cleared rate becomes a 0 step only when history exists, so past days keep their
            // old rate while wage() returns null from this day on.
            kept.add(WageEntry(effective, 0.0))
        kept.sort()
        // An empty history removes the user key entirely rather than storing an empty list.
        wages = if (kept.isEmpty()) wages - userID else wages + (userID to kept.toList())
    }

    fun toJson(): String = GCJson.json.encodeToString(serializer(), this)

    companion object {
        fun dayKey(date: Instant, zone: ZoneId? = null): String {
            val day = date.atZone(zone ?: ZoneId.systemDefault()).toLocalDate()
            // Locale.US keeps digits ASCII, and the zero padding keeps day keys comparable as
            // plain strings.
            return String.format(Locale.US, "%04d-%02d-%02d", day.year, day.monthValue, day.dayOfMonth)
        }

        /// The first day of next month, ISO day-key.
        fun firstOfNextMonth(
            after: Instant = Instant.now(),
            zone: ZoneId? = null,
        ): String {
            val day = after.atZone(zone ?: ZoneId.systemDefault())
                .toLocalDate().withDayOfMonth(1).plusMonths(1)
            return String.format(Locale.US, "%04d-%02d-%02d", day.year, day.monthValue, day.dayOfMonth)
        }

        // Any decode failure yields null rather than throwing.
        fun fromJson(json: String): PayrollSettings? =
            try {
                GCJson.json.decodeFromString(serializer(), json)
            } catch (_: Exception) {
                null
            }
    }
}
