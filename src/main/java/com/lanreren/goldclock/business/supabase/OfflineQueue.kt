package com.lanreren.goldclock.business.supabase

import com.lanreren.goldclock.business.BizLog
import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.GC
import com.lanreren.goldclock.business.model.GCJson
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import java.io.File
import java.util.Locale

/**
 * The offline outbox. Writes that could not reach the server are kept here,
 * on the device, in a folder of the signed-in user, and sent again by [flush]
 * once a user is signed in.
 *
 * On sign out the outbox goes to zero, file included (see [eraseForCurrentUser]).
 */
object OfflineQueue {

    @Serializable
    data class Work(
        val id: String,
        val created: Long,
        val table: String,
        val row: JsonElement,
        val onConflict: String? = null,
        val what: String,
        val tries: Int = 0,
    )

    private var waiting: MutableList<Work> = mutableListOf()
    private var loaded = false
    private var isFlushing = false

    /** Keep one work item for later. The same row saving twice (an edit retaken
     *  while offline) REPLACES the earlier item — only the newest value is sent. */
    fun <T> keep(
        table: String,
        row: T,
        serializer: KSerializer<T>,
        onConflict: String?,
        what: String,
        key: String,
    ) {
        load()
        val element = try {
            GCJson.json.encodeToJsonElement(serializer, row)
        } catch (e: Exception) {
            // A row that cannot be encoded is dropped silently, with nothing saved or logged.
            return
        }
        val work = Work(
            id = uuid(key),
            created = System.currentTimeMillis(),
            table = table,
            row = element,
            onConflict = onConflict,
            what = what,
        )
        // Same key gives the same id, so this drops the older item and the new one goes to the
        // back of the line.
        waiting.removeAll { it.id == work.id }
        waiting.add(work)
        save()
        BizLog.log("kept $what for later (${waiting.size} waiting)")
    }

    val count: Int
        get() {
            load()
            return waiting.size
        }

    /**
     * Send everything waiting, in the order it was kept, while a user is signed
     * in. A retryable failure stops the rest for next time; a definitive refusal
     * is counted and finally set aside rather than blocking the line.
     */
    suspend fun flush() {
        load()
        // The flag stops a second flush from sending the same items twice; it is reset in finally,
        // so an exception cannot leave it stuck.
        if (isFlushing || waiting.isEmpty()) return
        if (SupabaseService.userID == null) return // Signed out: never send a waiting value as someone else.
        isFlushing = true
        try {
            // Iterates a copy because sends remove entries from waiting and keep() may add to it
            // during a suspend.
            val snapshot = waiting.toList()
            for (work in snapshot) {
                try {
                    SupabaseService.perform("outbox ${work.what}") {
                        val builder = SupabaseService.client.postgrest.from(work.table)
                        if (work.onConflict != null) {
                            builder.upsert(listOf(work.row)) { onConflict = work.onConflict }
                        } else {
                            builder.upsert(listOf(work.row))
                        }
                    }
                    // Matches on created as well as id: if keep() replaced this item while the
                    // send was in flight, the newer value has a later created time and stays
                    // queued.
                    waiting.removeAll { it.id == work.id && it.created == work.created }
                    save()
                    BizLog.log("sent ${work.what} that had been waiting")
                } catch (e: BusinessError) {
                    if (e.isRetryable || e is BusinessError.NotSignedIn) {
                        // Still no connection or no sign-in: leave the rest for later.
                        return
                    }
                    // The server gave a definitive no: retry, and finally give up,
                    // so one refused row cannot block the whole line.
                    BizLog.log("queued ${work.what} refused: ${e.message(true).take(200)}")
                    // Work is a data class whose fields are all val, so the raised count goes into
                    // a copy and the copy replaces the entry.
                    val tried = work.copy(tries = work.tries + 1)
                    // The count starts at 0, so the third definitive refusal drops the item: two
                    // rounds keep it, the third removes it.
                    if (tried.tries >= 3) {
                        waiting.removeAll { it.id == work.id && it.created == work.created }
                        BizLog.log("gave up on ${work.what}")
                        save()
                    } else {
                        // Looked up again instead of reusing the snapshot position, since the list
                        // may have changed; if keep() already replaced the item, index is -1 and
                        // the newer value keeps its own count.
                        val index = waiting.indexOfFirst { it.id == work.id && it.created == work.created }
                        if (index >= 0) waiting[index] = tried
                        save()
                    }
                }
            }
        } finally {
            isFlushing = false
        }
    }

    // --- persistence: on the device only ---

    private fun file(): File {
        val directory = File(GC.app.filesDir, "GoldClock/Outbox/${SupabaseService.userFolderName}")
        directory.mkdirs()
        return File(directory, "waiting.json")
    }

    private fun load() {
        if (loaded) return
        // Set before reading, so a missing or corrupt file is not read again until
        // forgetInMemory() or eraseForCurrentUser() resets it.
        loaded = true
        val f = file()
        if (!f.exists()) return
        val list = try {
            GCJson.json.decodeFromString(
                ListSerializer(Work.serializer()),
                f.readText(),
            )
        } catch (e: Exception) {
            // An unreadable file leaves the list empty; the next save() overwrites it.
            return
        }
        // Work older than a month is dropped rather than replayed.
        val cutoff = System.currentTimeMillis() - 30L * 24 * 3_600_000L
        waiting = list.filter { it.created > cutoff }.toMutableList()
    }

    private fun save() {
        try {
            file().writeText(
                GCJson.json.encodeToString(
                    ListSerializer(Work.serializer()),
                    waiting,
                )
            )
        } catch (e: Exception) {
            // Saving is a convenience.
        }
    }

    /** In-memory state cleared without touching any file. */
    fun forgetInMemory() {
        waiting = mutableListOf()
        loaded = false
    }

    /** THE sign-out requirement: the outbox goes to zero, file included. */
    fun eraseForCurrentUser() {
        // Resolved before the state is cleared so the folder removed is the current user's.
        val f = file()
        waiting = mutableListOf()
        loaded = false
        f.parentFile?.deleteRecursively()
        GC.prefs.edit().remove("gc.lastUser").apply()
    }

    /** A stable UUID derived from the row's identity during kept work — the same
     *  logical row becomes the same ID, so a retake replaces rather than duplicates. */
    private fun uuid(key: String): String {
        // A 64-bit FNV-1a hash of the key and a value derived from it, formatted
        // into the 8-4-4-4-12 UUID layout.
        val bytes = key.toByteArray(Charsets.UTF_8)
        // The FNV-1a 64-bit offset basis, written as a signed Long; the multiplier below is the
        // FNV 64-bit prime, and overflow wraps as the hash needs.
        var h1 = -0x340d631b7bdddcdbL
        for (b in bytes) {
            h1 = (h1 xor (b.toLong() and 0xFF)) * 0x100000001b3L
        }
        // h2 comes only from h1, so the string carries 64 bits of hash, not 128; two keys that
        // collide in h1 get the same id and one replaces the other.
        val h2 = h1 * 31 + 7
        val hex = "%016x".format(Locale.US, h1) + "%016x".format(Locale.US, h2)
        return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-" +
            "${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20, 32)}"
    }
}
