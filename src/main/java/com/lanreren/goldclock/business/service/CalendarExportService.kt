/*
 * Mirrors shifts into a device calendar so they appear as events. export checks calendar
 * permission, then finds or creates the app's own local calendar. It loads the shift-id to
 * event-id map from preferences and walks the shifts, deleting, updating or inserting events. It
 * writes the map back once the loop finishes. removeEvents uses the same map to delete events by
 * shift id, so both functions share the map stored under MAP_KEY.
 */
package com.lanreren.goldclock.business.service

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.provider.CalendarContract

import androidx.core.content.ContextCompat

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.GC
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.GCJson
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftStatus
import com.lanreren.goldclock.business.supabase.SupabaseService

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/** Exports the user's shifts to the device calendar, using a dedicated local
 *  calendar and a persisted shift-id → event-id map. Published shifts are
 *  added or updated, cancelled ones removed. */
object CalendarExportService {

    /**
     * Preferences key for the JSON-encoded map from shift id to calendar event id.
     */
    private const val MAP_KEY = "gc.calendarEventMap"
    private val mapSerializer = MapSerializer(String.serializer(), Long.serializer())

    /**
     * Example: a new published shift, a published shift whose mapped event still exists, a
     * cancelled shift with a live event and one of another status give Result(1, 1, 1, 1).
     */
    data class Result(val added: Int = 0, val updated: Int = 0, val removed: Int = 0, val skipped: Int = 0)

    /**
     * Both permissions are needed: reads find the calendar and check that events exist, and writes
     * insert, update and delete them.
     */
    val hasAccess: Boolean
        get() = ContextCompat.checkSelfPermission(GC.app, Manifest.permission.WRITE_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(GC.app, Manifest.permission.READ_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * A missing key and JSON that fails to decode both give an empty map, so every shift then
     * counts as not yet exported.
     */
    private fun eventMap(): Map<String, Long> =
        GC.prefs.getString(MAP_KEY, null)?.let {
            try {
                GCJson.json.decodeFromString(mapSerializer, it)
            } catch (_: Exception) {
                null
            }
        } ?: emptyMap()

    /**
     * The whole map replaces the stored value, and apply() commits it asynchronously.
     */
    private fun setEventMap(value: Map<String, Long>) {
        GC.prefs.edit()
            .putString(MAP_KEY, GCJson.json.encodeToString(mapSerializer, value)).apply()
    }

    /** Ids of the shifts this device has exported to the calendar. */
    val exportedShiftIDs: Set<String>
        get() = eventMap().keys

    /**
     * Serves as the display name, account name and owner of the local calendar, and the lookup
     * matches on the display name.
     */
    const val calendarTitle = "שעון הכסף"

    /**
     * Returns the first calendar whose display name matches. If none matches, it inserts one
     * through a sync-adapter URI with the local account type, which the provider requires for
     * creating calendars.
     */
    private fun targetCalendar(): Long {
        GC.app.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI, arrayOf(CalendarContract.Calendars._ID),
            "${CalendarContract.Calendars.CALENDAR_DISPLAY_NAME} = ?",
            arrayOf(calendarTitle), null,
        )?.use { if (it.moveToFirst()) return it.getLong(0) }

        // No calendar yet: create a local one as a sync adapter.
        val uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, calendarTitle)
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            .build()
        val values = ContentValues().apply {
            put(CalendarContract.Calendars.ACCOUNT_NAME, calendarTitle)
            put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            put(CalendarContract.Calendars.NAME, calendarTitle)
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, calendarTitle)
            // The literal is a Long in Kotlin, and toInt() keeps its ARGB bits as a signed Int.
            put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFFC9A24B.toInt())
            // Owner access lets this app write events into the calendar.
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
            put(CalendarContract.Calendars.OWNER_ACCOUNT, calendarTitle)
            put(CalendarContract.Calendars.VISIBLE, 1)
            put(CalendarContract.Calendars.SYNC_EVENTS, 1)
        }
        // A null insert result raises BusinessError.Unknown; otherwise the new row id is read from
        // the URI's last segment.
        return ContentUris.parseId(
            GC.app.contentResolver.insert(uri, values) ?: throw BusinessError.Unknown("no calendar"),
        )
    }

    /**
     * A mapped id may no longer have a row. This returns true only if the query yields a row, and
     * a null cursor counts as missing.
     */
    private fun eventExists(eventId: Long): Boolean =
        GC.app.contentResolver.query(
            ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
            arrayOf(CalendarContract.Events._ID), null, null, null,
        )?.use { it.moveToFirst() } ?: false

    /** Sync [shifts] to the calendar. Published → add/update; cancelled →
     *  remove; other statuses are skipped. Requires calendar permission. */
    fun export(shifts: List<Shift>, business: Business, isEnglish: Boolean): Result {
        // Fails before any provider access, and the stored map stays unchanged.
        if (!hasAccess) throw BusinessError.PermissionDenied
        val resolver = GC.app.contentResolver
        // Resolved once per call, so the calendar gets created even when no shift is published.
        val calendarId = targetCalendar()
        // Mutable copy that collects every change and is persisted only at the end.
        val map = eventMap().toMutableMap()
        var added = 0
        var updated = 0
        var removed = 0
        var skipped = 0

        for (shift in shifts) {
            when (shift.status) {
                ShiftStatus.CANCELLED -> {
                    // Deletes and counts only when the event still exists, so removed reflects
                    // real deletions.
                    map[shift.id]?.let { eventId ->
                        if (eventExists(eventId)) {
                            resolver.delete(
                                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
                                null, null,
                            )
                            removed++
                        }
                    }
                    // Forgets the id in every case; a cancelled shift that was never exported is a
                    // no-op.
                    map.remove(shift.id)
                }
                ShiftStatus.PUBLISHED -> {
                    // Null both for shifts never exported and for ids whose event is gone, so the
                    // latter get a fresh event and a new map entry.
                    val existing = map[shift.id]?.takeIf { eventExists(it) }
                    // The role line needs a signed-in user and a non-null role. A break of 30 in
                    // English gives "Break: 30 min". The note is added when not empty. No lines
                    // give an empty description.
                    val lines = buildList {
                        SupabaseService.userID?.let { uid ->
                            shift.role(uid)?.let { add((if (isEnglish) "Role: " else "תפקיד: ") + it) }
                        }
                        if (shift.breakMinutes > 0)
                            add((if (isEnglish) "Break: " else "הפסקה: ") + shift.breakMinutes +
                                " " + (if (isEnglish) "min" else "דק׳"))
                        if (shift.note.isNotEmpty()) add(shift.note)
                    }
                    val values = ContentValues().apply {
                        put(CalendarContract.Events.CALENDAR_ID, calendarId)
                        // For example, business name X in English gives "Shift · X".
                        put(CalendarContract.Events.TITLE,
                            (if (isEnglish) "Shift · " else "משמרת · ") + business.name)
                        put(CalendarContract.Events.DTSTART, shift.startTime.toEpochMilli())
                        put(CalendarContract.Events.DTEND, shift.endTime.toEpochMilli())
                        // Start and end go in as epoch millis, and the zone is the business
                        // calendar's zone id.
                        put(CalendarContract.Events.EVENT_TIMEZONE, business.calendar.zone.id)
                        put(CalendarContract.Events.DESCRIPTION, lines.joinToString("\n"))
                    }
                    if (existing != null) {
                        // Rewrites the event fields but adds no reminder, because reminders are
                        // created only on insert.
                        resolver.update(
                            ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, existing),
                            values, null, null,
                        )
                        updated++
                    } else {
                        // If insert returns null, nothing is mapped or counted, so the shift is
                        // inserted again on the next export.
                        val uri = resolver.insert(CalendarContract.Events.CONTENT_URI, values)
                        if (uri != null) {
                            val eventId = ContentUris.parseId(uri)
                            map[shift.id] = eventId
                            // A reminder is added only for a positive lead. For example, 30 gives
                            // an alert 30 minutes before the start.
                            ShiftReminderService.reminderMinutes(business).takeIf { it > 0 }
                                ?.let { lead ->
                                    resolver.insert(
                                        CalendarContract.Reminders.CONTENT_URI,
                                        ContentValues().apply {
                                            put(CalendarContract.Reminders.EVENT_ID, eventId)
                                            put(CalendarContract.Reminders.MINUTES, lead)
                                            put(CalendarContract.Reminders.METHOD,
                                                CalendarContract.Reminders.METHOD_ALERT)
                                        },
                                    )
                                }
                            added++
                        }
                    }
                }
                else -> skipped++
            }
        }
        // Written once, after every shift has been handled.
        setEventMap(map)
        return Result(added = added, updated = updated, removed = removed, skipped = skipped)
    }

    /** Remove exported events for the given shift ids and forget them. */
    fun removeEvents(shiftIDs: List<String>) {
        // Without permission it returns silently and forgets nothing.
        if (!hasAccess) return
        val map = eventMap().toMutableMap()
        for (shiftID in shiftIDs) {
            map[shiftID]?.let { eventId ->
                try {
                    // A failed delete is ignored, and the id is still dropped from the map below.
                    GC.app.contentResolver.delete(
                        ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
                        null, null,
                    )
                } catch (_: Exception) {}
            }
            map.remove(shiftID)
        }
        setEventMap(map)
    }
}
