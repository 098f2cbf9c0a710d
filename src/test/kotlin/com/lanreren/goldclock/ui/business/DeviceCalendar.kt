/*
 * Serves content-resolver calls for the calendar authority from an in-memory SQLite database, so
 * code that writes calendar events can run and be checked under Robolectric. onCreate builds one
 * table per entry of tables, each with its own autoincrement _id. Every query, insert, update and
 * delete call turns the URI's first path segment into a table name. When the URI has a second
 * segment, that segment replaces the caller's selection as a row id.
 */
package com.lanreren.goldclock.ui.business

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

/**
 * The device's calendar provider for the tests (a phone has one; Robolectric has none): the
 * calendars, events and reminders tables in an in-memory database, addressed as the provider is.
 */
class DeviceCalendar : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    /**
     * Column lists keyed by table name. A URI whose first segment, lowercased, is not a key here
     * fails the require in table with IllegalArgumentException.
     */
    private val tables = mapOf(
        "calendars" to "account_name, account_type, name, calendar_displayName, calendar_color, " +
            "calendar_access_level, ownerAccount, visible, sync_events",
        "events" to "calendar_id, title, dtstart, dtend, eventTimezone, description",
        "reminders" to "event_id, minutes, method",
    )

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        tables.forEach { (t, cols) -> db.execSQL("create table $t (_id integer primary key autoincrement, $cols)") }
        return true
    }

    private fun table(uri: Uri) = uri.pathSegments.first().lowercase().also { require(it in tables) }
    private fun where(uri: Uri, selection: String?, args: Array<out String>?): Pair<String?, Array<out String>?> =
        uri.pathSegments.getOrNull(1)?.let { "_id = ?" to arrayOf(it) } ?: (selection to args)

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (w, a) = where(uri, selection, selectionArgs)
        return db.query(table(uri), projection, w, a, null, null, sortOrder)
    }

    /**
     * The returned URI is the insert URI without its query, with the new row id appended; the
     * first event inserted comes back as …/events/1.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), db.insertOrThrow(table(uri), null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val (w, a) = where(uri, selection, selectionArgs)
        return db.update(table(uri), values, w, a)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (w, a) = where(uri, selection, selectionArgs)
        return db.delete(table(uri), w, a)
    }

    override fun getType(uri: Uri): String? = null
}
