/*
 * Reads and writes weekly availability rows in the "availability" table for one business, and
 * mirrors each result into BusinessCache. Network reads go through SupabaseService.perform and
 * then upsert into the cached snapshot. The cached* functions read only that snapshot and make no
 * network call. Saving checks that the caller owns the entry, trims it and upserts it. On a
 * retryable BusinessError, the row is queued in OfflineQueue and the trimmed copy is cached
 * instead. Every network path first requires a signed-in user id.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.Availability
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.supabase.GCAvailabilityRow
import com.lanreren.goldclock.business.supabase.OfflineQueue
import com.lanreren.goldclock.business.supabase.SupabaseService
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import java.time.Instant

/** Reads and saves weekly availability entries. */
object AvailabilityService {
    private val cache: BusinessCache get() = BusinessCache
    internal val client: SupabaseClient get() = SupabaseService.client

    /** The signed-in crew member's own availability for a week. */
    suspend fun myAvailability(business: Business, weekStart: Instant): Availability? {
        val me = requireUser()
        // The same week key is used in the filter and stored on the rows, so cached lookups by key
        // match what was fetched.
        val weekKey = business.calendar.weekKey(weekStart)
        val rows = SupabaseService.perform("my availability") {
            client.postgrest.from("availability").select {
                filter {
                    eq("business_id", business.id)
                    eq("week_key", weekKey)
                    eq("user_id", me)
                }
                limit(1)
            }.decodeList<GCAvailabilityRow>()
        }
        // At most one row comes back. An empty result gives null and leaves the cache untouched,
        // so an older cached entry is not removed.
        val model = rows.firstOrNull()?.model
        if (model != null) cache.update(business) { it.upsert(model) }
        return model
    }

    /**
     * Reads only the snapshot. Returns null when there is no snapshot for the business or no entry
     * for that week and user.
     */
    fun cachedMyAvailability(business: Business, weekKey: String, me: String): Availability? =
        cache.snapshot(business.id)?.availability
            ?.firstOrNull { it.weekKey == weekKey && it.userRecordID == me }

    /** Saves the signed-in user's own availability; retryable failures are queued offline. */
    suspend fun save(availability: Availability, business: Business): Availability {
        val me = requireUser()
        // Entries can only be saved for the signed-in user.
        if (availability.userRecordID != me) throw BusinessError.PermissionDenied

        // Ranges whose isValid is false are dropped, and the note keeps at most its first 200
        // characters.
        val ranges = availability.unavailableRanges.filter { it.isValid }
        val sanitized = availability.copy(
            unavailableRanges = ranges,
            note = availability.note.take(200),
        )
        val row = GCAvailabilityRow.of(sanitized)

        return try {
            val saved = SupabaseService.first(
                SupabaseService.perform("save availability") {
                    client.postgrest.from("availability").upsert(listOf(row)) {
                        // Conflicts on business, week and user replace the existing row instead of
                        // adding a second one, and select() returns the stored row.
                        onConflict = "business_id,week_key,user_id"
                        select()
                    }.decodeList<GCAvailabilityRow>()
                }
            ).model
            cache.update(business) { it.upsert(saved) }
            saved
        } catch (error: BusinessError) {
            // Non-retryable errors are rethrown with nothing queued or cached.
            if (!error.isRetryable) throw error
            OfflineQueue.keep(
                table = "availability",
                row = row,
                serializer = GCAvailabilityRow.serializer(),
                onConflict = "business_id,week_key,user_id",
                what = "availability",
                key = "avail|${sanitized.businessID}|${sanitized.weekKey}|$me",
            )
            // Offline, the cache and the caller get the trimmed local copy rather than a server
            // row.
            cache.update(business) { it.upsert(sanitized) }
            sanitized
        }
    }

    /** Whole team's availability for a week. */
    suspend fun teamAvailability(business: Business, weekStart: Instant): List<Availability> {
        requireUser()
        val weekKey = business.calendar.weekKey(weekStart)
        val rows = SupabaseService.perform("team availability") {
            client.postgrest.from("availability").select {
                filter {
                    eq("business_id", business.id)
                    eq("week_key", weekKey)
                }
            }.decodeList<GCAvailabilityRow>()
        }
        val models = rows.map { it.model }
        // Every cached entry for this week is replaced by the fetched list, so entries missing on
        // the server disappear. An empty result clears the week, and other weeks are kept.
        cache.update(business) { snap ->
            snap.copy(availability = snap.availability.filter { it.weekKey != weekKey })
                .let { next -> models.fold(next) { acc, a -> acc.upsert(a) } }
        }
        return models
    }

    fun cachedTeamAvailability(business: Business, weekKey: String): List<Availability> =
        (cache.snapshot(business.id)?.availability ?: emptyList())
            .filter { it.weekKey == weekKey }

    private fun requireUser(): String =
        SupabaseService.userID ?: throw BusinessError.NotSignedIn
}
