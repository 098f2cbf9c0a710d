/*
 * Keeps app state in one Preferences DataStore, with each part JSON-encoded under its own string
 * key, except the active profile id, which is stored as a raw string. All reads go through one
 * decoder that falls back to a default when a key is absent or its JSON fails to decode, so
 * callers never see a decode error. Per-key flows follow live changes, snapshot reads every key
 * from one Preferences value, and each save rewrites one whole key. Goals and task boxes default
 * to the companion's seed lists until those lists are first saved, and again after wipe.
 */
package com.lanreren.goldclock.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Persists each part of the app state as its own JSON-encoded DataStore key. */
class Store(private val context: Context) {
    /**
     * With ignoreUnknownKeys, stored JSON that has extra properties still decodes, and
     * encodeDefaults writes default-valued properties into the stored JSON as well.
     */
    internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * These names are the stored identifiers, so renaming one leaves the old value unread and
     * resets that part to its default.
     */
    internal object Keys {
        val settings = stringPreferencesKey("settings")
        val profiles = stringPreferencesKey("profiles")
        val activeProfile = stringPreferencesKey("activeProfile")
        val shifts = stringPreferencesKey("shifts")
        val session = stringPreferencesKey("session")
        val goals = stringPreferencesKey("goals")
        val boxes = stringPreferencesKey("boxes")
    }

    /**
     * Each flow maps the whole preferences stream with no distinct filter, so it can emit again
     * after an edit to any key.
     */
    val settings: Flow<Settings> = context.dataStore.data.map { it.read(Keys.settings, Settings()) }
    val profiles: Flow<List<StoredProfile>> = context.dataStore.data.map { it.read(Keys.profiles, emptyList<StoredProfile>()) }
    val activeProfileId: Flow<String?> = context.dataStore.data.map { it[Keys.activeProfile] }
    val shifts: Flow<List<StoredShift>> = context.dataStore.data.map { it.read(Keys.shifts, emptyList<StoredShift>()) }
    val session: Flow<StoredSession?> = context.dataStore.data.map { it.read<StoredSession?>(Keys.session, null) }
    val goals: Flow<List<Goal>> = context.dataStore.data.map { it.read(Keys.goals, seedGoals) }
    val boxes: Flow<List<TaskBox>> = context.dataStore.data.map { it.read(Keys.boxes, seedBoxes) }

    // Missing or undecodable values fall back to the given default.
    private inline fun <reified T> Preferences.read(key: Preferences.Key<String>, default: T): T {
        val raw = this[key] ?: return default
        // A decode failure reverts only this key to its default, and the bad value stays stored
        // until that key is next saved.
        return runCatching { json.decodeFromString<T>(raw) }.getOrDefault(default)
    }

    // One-shot read across all keys.
    suspend fun snapshot(): Snapshot {
        // All fields below are read from this single value, so they show the same stored state.
        val p = context.dataStore.data.first()
        // languageWasChosen only checks that a settings value exists, so it is true even when that
        // value fails to decode into Settings.
        return Snapshot(
            settings = p.read(Keys.settings, Settings()),
            languageWasChosen = p[Keys.settings] != null,
            profiles = p.read(Keys.profiles, emptyList()),
            activeProfileId = p[Keys.activeProfile],
            shifts = p.read(Keys.shifts, emptyList()),
            session = p.read<StoredSession?>(Keys.session, null),
            goals = p.read(Keys.goals, seedGoals),
            boxes = p.read(Keys.boxes, seedBoxes),
        )
    }

    suspend fun saveSettings(s: Settings) = context.dataStore.edit { it[Keys.settings] = json.encodeToString(s) }
    suspend fun saveProfiles(p: List<StoredProfile>) = context.dataStore.edit { it[Keys.profiles] = json.encodeToString(p) }
    suspend fun setActiveProfile(id: String?) = context.dataStore.edit { if (id == null) it.remove(Keys.activeProfile) else it[Keys.activeProfile] = id }
    suspend fun saveShifts(s: List<StoredShift>) = context.dataStore.edit { it[Keys.shifts] = json.encodeToString(s) }
    suspend fun saveSession(s: StoredSession?) = context.dataStore.edit { if (s == null) it.remove(Keys.session) else it[Keys.session] = json.encodeToString(s) }
    /**
     * Saving an empty list stores "[]", which reads back as empty, so the seeds do not return.
     */
    suspend fun saveGoals(g: List<Goal>) = context.dataStore.edit { it[Keys.goals] = json.encodeToString(g) }
    suspend fun saveBoxes(b: List<TaskBox>) = context.dataStore.edit { it[Keys.boxes] = json.encodeToString(b) }
    /**
     * After clearing, every read returns its default, the seeds reappear and languageWasChosen
     * becomes false.
     */
    suspend fun wipe() = context.dataStore.edit { it.clear() }

    companion object {
        /**
         * Seeds are only read defaults and are stored only when a caller saves them.
         */
        val seedGoals = listOf(
            Goal(name = "טיסה לחו\"ל", targetAmount = 3000.0, emoji = "✈️"),
            Goal(name = "אייפון חדש", targetAmount = 5000.0, emoji = "📱"),
            Goal(name = "רכב", targetAmount = 80_000.0, emoji = "🚗"),
            Goal(name = "דירה (מקדמה)", targetAmount = 200_000.0, emoji = "🏠"),
        )
        val seedBoxes = listOf(
            TaskBox(title = "יעדים", colorHex = "D4AF37"),
            TaskBox(title = "תזכורות", colorHex = "7B8FA1"),
        )
    }
}
