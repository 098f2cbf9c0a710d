package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.GC
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.GCJson
import com.lanreren.goldclock.business.model.RecordNames
import com.lanreren.goldclock.business.supabase.SupabaseService
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * The on-disk cache of [BusinessSnapshot]s, kept in memory and written out one JSON file
 * per business.
 */
object BusinessCache {
    private val snapshots = mutableMapOf<String, BusinessSnapshot>()
    private var loadedFromDisk = false
    private val io = CoroutineScope(SupervisorJob() + Executors.newSingleThreadExecutor().asCoroutineDispatcher())

    private val directory: File
        get() = File(GC.app.filesDir, "GoldClock/Business")

    /** The data folder for the signed-in social user — namespaced per account so switching
     *  accounts keeps data isolated. */
    private val userDirectory: File
        get() = File(directory, SupabaseService.userFolderName)

    /** Social data folder for the signed-in user. */
    val socialDirectory: File
        get() = File(userDirectory, "social")

    private fun fileFor(businessID: String): File =
        File(userDirectory, "${RecordNames.uuidPart(businessID)}.json")

    /** Load every per-business JSON file under the current user's directory into the
     *  in-memory store once per session. Files that fail to decode are silently skipped. */
    private fun loadAllFromDiskIfNeeded() {
        if (loadedFromDisk) return
        // Set before reading, so a failed or empty listing still counts as loaded and the
        // directory is never rescanned until removeAll or eraseForCurrentUser resets it.
        loadedFromDisk = true
        val children = userDirectory.listFiles() ?: return
        for (file in children) {
            if (file.extension != "json") continue
            val snap = try {
                GCJson.json.decodeFromString(BusinessSnapshot.serializer(), file.readText())
            } catch (e: Exception) {
                continue
            }
            // A file never replaces an entry already in memory, so snapshots set or updated in
            // this session win, and of two files decoding to the same id the first one listed is
            // kept.
            if (snapshots[snap.business.id] == null) snapshots[snap.business.id] = snap
        }
    }

    fun getAll(): List<BusinessSnapshot> {
        loadAllFromDiskIfNeeded()
        // Sorted by name on every call, so the order is stable regardless of map order or load
        // order.
        return snapshots.values.sortedBy { it.business.name }
    }

    fun snapshot(businessID: String): BusinessSnapshot? {
        loadAllFromDiskIfNeeded()
        return snapshots[businessID]
    }

    fun set(snapshot: BusinessSnapshot) {
        loadAllFromDiskIfNeeded()
        snapshots[snapshot.business.id] = snapshot
        persist(snapshot)
    }

    /**
     * Apply [mutate] to the snapshot for [business]'s id, creating one if needed, and refresh
     * its embedded `business` from [business] when that is the same or a newer revision.
     */
    fun update(business: Business, mutate: (BusinessSnapshot) -> BusinessSnapshot = { it }): BusinessSnapshot {
        loadAllFromDiskIfNeeded()
        // A business with no cached snapshot starts from an empty one built from it, so the
        // isNewer check below compares it with itself and passes.
        val existing = snapshots[business.id] ?: BusinessSnapshot(business)
        val fresher = if (isNewer(business, existing.business)) existing.copy(business = business) else existing
        val result = mutate(fresher)
        snapshots[business.id] = result
        persist(result)
        return result
    }

    /** Convenience overload: apply [mutate] only if a snapshot for [businessID] already exists. */
    fun update(businessID: String, mutate: (BusinessSnapshot) -> BusinessSnapshot): BusinessSnapshot? {
        loadAllFromDiskIfNeeded()
        val existing = snapshots[businessID] ?: return null
        val result = mutate(existing)
        snapshots[businessID] = result
        persist(result)
        return result
    }

    /**
     * True when [candidate] describes the same-or-newer revision than [current]. A candidate
     * with a `modificationDate` wins over a current one without; a candidate without one
     * loses to a current one that has it; when neither has one the candidate wins.
     */
    fun isNewer(candidate: Business, current: Business): Boolean {
        val a = candidate.modificationDate
        val b = current.modificationDate
        // Equal dates count as newer, so re-applying the same revision still refreshes the
        // embedded business.
        if (a != null && b != null) return !a.isBefore(b)
        if (a != null) return true
        if (b != null) return false
        return true
    }

    fun remove(businessID: String) {
        loadAllFromDiskIfNeeded()
        snapshots.remove(businessID)
        val file = fileFor(businessID)
        io.launch { file.delete() }
    }

    fun removeAll() {
        snapshots.clear()
        loadedFromDisk = false
    }

    /** Full logout erase: drop the in-memory snapshots AND delete the current user's whole
     *  cache directory. Other accounts' folders are untouched. */
    fun eraseForCurrentUser() {
        snapshots.clear()
        loadedFromDisk = false
        // Captured now so the delete targets the account that was signed in when erase was called,
        // even if the user folder changes before the job runs.
        val dir = userDirectory
        io.launch { dir.deleteRecursively() }
    }

    /** Write one snapshot to its own file. No-op until the first load. */
    private fun persist(snap: BusinessSnapshot) {
        // Persisting is skipped while the flag is false, so a write right after removeAll would be
        // lost; every public writer loads first and so always passes this check.
        if (!loadedFromDisk) return
        val text = try {
            GCJson.json.encodeToString(BusinessSnapshot.serializer(), snap)
        } catch (e: Exception) {
            return
        }
        val file = fileFor(snap.business.id)
        // All file work runs on one single-threaded executor, so writes and deletes for the same
        // business land on disk in the order they were queued.
        io.launch {
            try {
                file.parentFile?.mkdirs()
                // Writing to a side file, then renaming, means a reader sees either the old or the
                // new JSON, never a half-written one.
                val tmp = File(file.path + ".tmp")
                tmp.writeText(text)
                tmp.renameTo(file)
            } catch (_: Exception) { /* best-effort */ }
        }
    }
}
