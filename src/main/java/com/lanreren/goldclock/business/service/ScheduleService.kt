/*
 * Reads and writes a business's weekly schedules, shifts, shift templates and shift assignments
 * through Supabase, and mirrors each result into BusinessCache so screens can read it without a
 * network call. Most public methods follow the same order: check the signed-in user or owner, run
 * a named SupabaseService.perform call, attach assignment rows to the shift rows, upsert the
 * models into the cache snapshot, and return them. Claim, assign and reinforcement calls change
 * the server first and then re-read the shift, so the cache always holds what the server returned.
 * User ids are lowercased before any comparison, and row ids are lowercase UUIDs.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.LocalUser
import com.lanreren.goldclock.business.model.Assignment
import com.lanreren.goldclock.business.model.AssignmentSource
import com.lanreren.goldclock.business.model.Availability
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.BusinessMember
import com.lanreren.goldclock.business.model.BusinessMembership
import com.lanreren.goldclock.business.model.ConflictChecker
import com.lanreren.goldclock.business.model.GCJson
import com.lanreren.goldclock.business.model.RoleRequirement
import com.lanreren.goldclock.business.model.Schedule
import com.lanreren.goldclock.business.model.ScheduleConflict
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftChangeKind
import com.lanreren.goldclock.business.model.ShiftStatus
import com.lanreren.goldclock.business.model.ShiftTemplate
import com.lanreren.goldclock.business.model.TrustPolicy
import com.lanreren.goldclock.business.supabase.GCAssignmentRow
import com.lanreren.goldclock.business.supabase.GCScheduleRow
import com.lanreren.goldclock.business.supabase.GCShiftRow
import com.lanreren.goldclock.business.supabase.SupabaseService

import io.github.jan.supabase.SupabaseClient

import java.time.Instant
import java.util.Locale
import java.util.UUID

import kotlin.math.max

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Schedules, shifts and shift templates of a business, read from and written
 * to Supabase and mirrored into [BusinessCache].
 */
object ScheduleService {
    /** A shift can span midnight but not be longer than this. */
    const val maxShiftHours: Double = 24.0

    /**
     * A getter, so every access reads SupabaseService.client at that moment instead of keeping a
     * copy of the client.
     */
    internal val client: SupabaseClient get() = SupabaseService.client
    /**
     * Each use goes straight to the BusinessCache object, whose update lambdas take a snapshot and
     * return the next one.
     */
    private val cache get() = BusinessCache

    /**
     * The id from BusinessService is lowercased here so that comparisons with assignment user ids
     * do not depend on letter case.
     */
    private fun requireUser(): String = normalized(BusinessService.requireUser())
    private fun requireOwner(business: Business): String =
        normalized(BusinessService.requireOwner(business))

    /**
     * Locale.ROOT keeps lowercasing the same on every device locale, so "ABC" always becomes
     * "abc".
     */
    internal fun normalized(userID: String): String = userID.lowercase(Locale.ROOT)

    /**
     * Any parse failure counts as "not a row id", so callers can skip the server for ids that are
     * not UUIDs.
     */
    private fun isRowID(value: String): Boolean =
        try {
            UUID.fromString(value)
            true
        } catch (e: Exception) {
            false
        }

    /**
     * Lowercased so that ids made here match the normalized form used for every other id in this
     * service.
     */
    private fun newRowID(): String = UUID.randomUUID().toString().lowercase(Locale.ROOT)

    // MARK: Schedules

    /** The week's schedule -- the cache's if present, else created (owner). */
    suspend fun ensureSchedule(business: Business, weekStart: Instant): Schedule {
        // The cached schedule is returned without a network call, so a cached week never reaches
        // ensureScheduleRow.
        requireOwner(business)
        val key = business.calendar.weekKey(weekStart)
        cache.snapshot(business.id)?.schedule(key)?.let { return it }
        // A local model is built first and is used as-is if the server call returns no row.
        var schedule = Schedule.new(business, weekStart)
        val row = SupabaseService.perform("ensure schedule") {
            ensureScheduleRow(business, key, schedule)
        }
        // When the server returns the row, its model replaces the local one.
        if (row != null) schedule = row.model(business)
        cache.update(business) { it.upsert(schedule) }
        return schedule
    }

    /** Saves the schedule's note and constraints deadline (owner). */
    suspend fun updateScheduleNote(
        schedule: Schedule,
        business: Business,
        note: String,
        constraintsDeadline: Instant?,
    ): Schedule {
        requireOwner(business)
        // The note is cut to 200 characters, and the change kind is stamped as "edit".
        val body = buildJsonObject {
            put("note", note.take(200))
            // A null deadline is sent as JSON null, so saving without a deadline clears the stored
            // one.
            put("constraints_deadline", constraintsDeadline?.iso()?.let { JsonPrimitive(it) } ?: JsonNull)
            put("last_change_kind", "edit")
        }
        val rows = SupabaseService.perform("schedule note") {
            updateScheduleNoteRows(body, schedule)
        }
        // The returned row carries no shift list, so the schedule's existing shiftIDs are passed
        // in to keep them.
        val updated = SupabaseService.first(rows).model(business, schedule.shiftIDs)
        cache.update(business) { it.upsert(updated) }
        return updated
    }

    /** The posted week from [BusinessCache] (no network). */
    fun cachedWeek(business: Business, weekStart: Instant): Pair<Schedule?, List<Shift>> {
        val key = business.calendar.weekKey(weekStart)
        // A business with no snapshot yet gives no schedule and an empty shift list.
        val snap = cache.snapshot(business.id) ?: return Pair(null, emptyList())
        return Pair(snap.schedule(key), snap.shifts(key))
    }

    /** Loads the week's schedule and shifts from the server into [BusinessCache]. */
    suspend fun loadWeek(business: Business, weekStart: Instant): Pair<Schedule?, List<Shift>> {
        requireUser()
        val key = business.calendar.weekKey(weekStart)
        val scheduleRow = scheduleRow(business, key)
        // With no server row, the cached schedule for this week is dropped, but the week is still
        // stamped as loaded with the current time.
        if (scheduleRow == null) {
            cache.update(business) {
                it.copy(schedules = it.schedules - key, loadedWeeks = it.loadedWeeks + (key to System.currentTimeMillis()))
            }
            return Pair(null, emptyList())
        }
        // Shifts are read separately and their ids become the schedule's shiftIDs.
        val shifts = weekShifts(business, key)
        val schedule = scheduleRow.model(business, shifts.map { it.id })
        val pulledIds = shifts.map { it.id }.toSet()
        // This loop walks the shift values of the snapshot as it was before the loop, while next
        // is replaced after each removal.
        cache.update(business) { snapshot ->
            var next = snapshot.upsert(schedule)
            // Drop cached shifts of this schedule that the server no longer returned.
            for (existing in next.shifts.values)
                if (existing.scheduleID == schedule.recordName && existing.id !in pulledIds)
                    next = next.removeShift(existing.id)
            for (shift in shifts) next = next.upsert(shift)
            next.copy(
                loadedWeeks = next.loadedWeeks + (key to System.currentTimeMillis()),
                // Shifts the server just returned are no longer pending.
                pendingShiftNames = next.pendingShiftNames - pulledIds,
            )
        }
        return Pair(schedule, shifts)
    }

    /** Published shifts between [from] and [to], assignments included; also merged into the cache. */
    suspend fun loadPublishedShifts(business: Business, from: Instant, to: Instant): List<Shift> {
        requireUser()
        // The package-level function is named in full because the plain name would resolve to this
        // member method.
        val rows = SupabaseService.perform("published shifts") { com.lanreren.goldclock.business.service.loadPublishedShifts(business, from, to) }
        val shifts = withAssignments(rows, business)
        cache.update(business) { snapshot ->
            var next = snapshot
            for (shift in shifts) next = next.upsert(shift)
            next
        }
        return shifts
    }

    /** My shifts in a window; also merged into the cache. */
    suspend fun loadMyShifts(business: Business, from: Instant, to: Instant): List<Shift> {
        val identity = requireUser()
        // loadShifts already filters to this user, so only their non-draft shifts reach the cache.
        val shifts = loadShifts(identity, business, from, to)
        cache.update(business) { snapshot ->
            var next = snapshot
            for (shift in shifts) next = next.upsert(shift)
            next
        }
        return shifts
    }

    /** Non-draft shifts in [from, to] that [userID] is assigned to. */
    suspend fun loadShifts(userID: String, business: Business, from: Instant, to: Instant): List<Shift> {
        requireUser()
        val identity = normalized(userID)
        // The server query covers the whole window; drafts and the user's assignment are filtered
        // afterwards on the device.
        val rows = SupabaseService.perform("shifts of") { com.lanreren.goldclock.business.service.loadShifts(business, from, to) }
        val shifts = withAssignments(rows, business)
        // isAssigned gets the normalized id, so a mixed-case userID argument still matches.
        return shifts.filter { it.status != ShiftStatus.DRAFT && it.isAssigned(identity) }
    }

    /** One shift, assignments included, merged into the cache. */
    suspend fun fetchShift(id: String, business: Business): Shift {
        requireUser()
        // shiftRow returns null for an id that is not a UUID, so such ids fail with NotFound
        // without any network call.
        val row = shiftRow(id, business) ?: throw BusinessError.NotFound
        val shift = withAssignments(row, business)
        cache.update(business) { it.upsert(shift) }
        return shift
    }

    // MARK: Shift CRUD (owner)

    /** A new shift: draft unless the week is already published. */
    suspend fun createShift(
        business: Business,
        schedule: Schedule,
        start: Instant,
        end: Instant,
        breakMinutes: Int? = null,
        note: String = "",
        label: String = "",
        requirements: List<RoleRequirement>,
    ): Shift {
        requireOwner(business)
        // A null break falls back to the business default before validation, while an explicit 0
        // is kept as 0.
        val breakMinutes = breakMinutes ?: business.defaultBreakMinutes
        val reqs = validate(start, end, breakMinutes, requirements, business)
        // The status follows the schedule passed in: a shift added to a published week is
        // published at once.
        val shift = Shift.new(business, schedule, start, end, breakMinutes, note.take(200), label, reqs).copy(
            recordName = newRowID(),
            status = if (schedule.isPublished) ShiftStatus.PUBLISHED else ShiftStatus.DRAFT,
            lastChangeActorName = LocalUser.displayName,
        )
        val rows = SupabaseService.perform("create shift") { createShiftRows(shift) }
        val created = SupabaseService.first(rows).model(business)
        // If the week's schedule is not cached, only the shift is cached and no schedule is
        // created for it.
        cache.update(business) { snapshot ->
            var next = snapshot.upsert(created)
            // Add the new id to the cached week's schedule.
            next.schedules[schedule.weekKey]?.let { s ->
                if (created.id !in s.shiftIDs) next = next.upsert(s.copy(shiftIDs = s.shiftIDs + created.id))
            }
            next
        }
        return created
    }

    /**
     * Creates several shifts in one call. Same validation as [createShift];
     * specs whose start and end match an existing shift are skipped.
     */
    suspend fun createShifts(business: Business, schedule: Schedule, specs: List<ShiftSpec>): List<Shift> {
        // Specs are compared only with shifts that are already cached, not with each other, so two
        // equal specs in one call are both created.
        requireOwner(business)
        // Dedup against this week and the previous one, from the cache only.
        val existing = (
            cachedWeek(business, schedule.weekStart).second +
                cachedWeek(business, business.calendar.weekStart(-1, schedule.weekStart)).second
            ).filter { it.status != ShiftStatus.CANCELLED }
        val myName = LocalUser.displayName
        val done = specs.filter { spec ->
            existing.none { it.startTime == spec.start && it.endTime == spec.end }
        }.map { spec ->
            val minutes = ((spec.end.toEpochMilli() - spec.start.toEpochMilli()) / 60_000).toInt()
            // A break shorter than the span is kept, with negatives raised to 0; any other break
            // becomes 0. With 480 minutes, a break of 30 stays 30 and a break of 500 becomes 0.
            val breakM = if (spec.breakMinutes < minutes) max(0, spec.breakMinutes) else 0
            // This runs inside map before any network call, so one invalid spec throws and no
            // shift of the batch is created.
            val reqs = validate(spec.start, spec.end, breakM, spec.requirements, business)
            var shift = Shift.new(
                business, schedule, spec.start, spec.end, breakM,
                label = spec.label,
                requirements = reqs,
            ).copy(
                recordName = newRowID(),
                lastChangeActorName = myName,
            )
            // Reinforcement window: set only when it lands inside the span.
            spec.reinforcementFrom?.let { from ->
                if (from.isAfter(spec.start) && from.isBefore(spec.end)) {
                    // Only roles the business knows and counts above zero are kept. If none are
                    // left, the shift has no reinforcement even though the start time was valid.
                    val need = spec.reinforcementRequired.filter { it.count > 0 && business.roles.contains(it.role) }
                    if (need.isNotEmpty()) shift = shift.copy(reinforcementFrom = from, reinforcementRequired = need)
                }
            }
            shift
        }
        // When every spec matched an existing shift, no request is sent.
        if (done.isEmpty()) return emptyList()
        // All remaining shifts are sent in a single request, and the returned rows are modeled
        // without assignments.
        val created = SupabaseService.perform("create shifts") { createShiftsRows(done) }.map { it.model(business) }
        // Add the new ids to the cached week's schedule.
        cache.update(business) { snapshot ->
            var next = created.fold(snapshot) { acc, s -> acc.upsert(s) }
            next.schedules[schedule.weekKey]?.let { s ->
                val ids = created.map { it.id }
                next = next.upsert(s.copy(shiftIDs = s.shiftIDs + ids.filterNot(s.shiftIDs::contains)))
            }
            next
        }
        return created
    }

    /**
     * A shift patch: [build]'s fields plus the change stamps (kind, actor,
     * time), with the target user cleared.
     */
    private fun shiftPatch(
        kind: ShiftChangeKind,
        actorName: String,
        build: JsonObjectBuilder.() -> Unit = {},
    ): JsonObject = buildJsonObject {
        // The fields from build go in first, so the stamp keys written after them win on any
        // clash.
        build()
        put("last_change_kind", kind.raw)
        put("last_change_actor_name", actorName)
        put("last_change_at", Instant.now().iso())
        put("last_change_target_user_id", JsonNull)
    }

    /** Edits an existing shift (owner). */
    suspend fun updateShift(
        shift: Shift,
        business: Business,
        start: Instant,
        end: Instant,
        breakMinutes: Int,
        note: String,
        label: String,
        requirements: List<RoleRequirement>,
    ): Shift {
        requireOwner(business)
        val reqs = validate(start, end, breakMinutes, requirements, business)

        // A time change on a published shift is a manager edit.
        val timeChanged = shift.startTime != start || shift.endTime != end
        // An edit keeps the CREATE kind unless the shift is already published and its start or end
        // moved.
        val kind = if (shift.status == ShiftStatus.PUBLISHED && timeChanged) ShiftChangeKind.MANAGER_EDIT else ShiftChangeKind.CREATE
        val patch = shiftPatch(kind, LocalUser.displayName) {
            put("start_time", start.iso())
            put("end_time", end.iso())
            put("day_key", business.calendar.dayKey(start))
            // The break is raised to 0 here, while validate also treats a negative break as 0 when
            // it compares it with the span.
            put("break_minutes", max(0, breakMinutes))
            put("note", note.take(200))
            put("label", Shift.cleanLabel(label))
            put("required", GCJson.json.encodeToJsonElement(ListSerializer(RoleRequirement.serializer()), reqs))
        }
        val edited = SupabaseService.perform("update shift") {
            updateShiftRows(patch, shift, business)
        }.firstOrNull() ?: throw (shiftRow(shift.id, business)?.let { BusinessError.ShiftNotOpen } ?: BusinessError.NotFound)
        val updated = withAssignments(edited, business)
        cache.update(business) { it.upsert(updated) }
        return updated
    }

    /** Cancels a shift, then clears its pending requests. */
    suspend fun cancelShift(shift: Shift, business: Business): Shift {
        requireOwner(business)
        val patch = shiftPatch(ShiftChangeKind.CANCEL, LocalUser.displayName) {
            put("status", ShiftStatus.CANCELLED.raw)
        }
        // Only the first returned row is used for the result and the cache.
        val rows = SupabaseService.perform("cancel shift") { cancelShiftRows(patch, shift, business) }
        val cancelled = withAssignments(SupabaseService.first(rows), business)
        cache.update(business) { it.upsert(cancelled) }
        // Cleanup is best-effort.
        try {
            // This runs after the cache holds the cancelled shift. Its failure is swallowed, so
            // the cancel still returns normally.
            RequestService.cancelPendingForShift(business, cancelled.id)
        } catch (_: Exception) {
        }
        return cancelled
    }

    /** Deletes a draft shift; published shifts are cancelled instead. */
    suspend fun deleteDraftShift(shift: Shift, business: Business, schedule: Schedule) {
        requireOwner(business)
        // Only DRAFT shifts pass. Published and cancelled shifts fail here before any network
        // call.
        if (shift.status != ShiftStatus.DRAFT) throw BusinessError.InvalidInput(if (LocalUser.isEnglish) "Published shifts are cancelled, not deleted" else "משמרת שפורסמה מבטלים, לא מוחקים")
        // Soft delete: the owner can restore it.
        SupabaseService.perform("soft_delete_shift") { com.lanreren.goldclock.business.service.deleteDraftShift(shift) }
        // The shift leaves the cache and the cached schedule's shiftIDs at once, without waiting
        // for a re-read.
        cache.update(business) { snapshot ->
            var next = snapshot.removeShift(shift.id)
            next.schedules[schedule.weekKey]?.let { s -> next = next.upsert(s.copy(shiftIDs = s.shiftIDs.filterNot { it == shift.id })) }
            next
        }
    }

    /**
     * Publishes the week. Returns the updated schedule and how many of the
     * week's shifts are still drafts afterwards.
     */
    suspend fun publishWeek(business: Business, schedule: Schedule): Pair<Schedule, Int> {
        requireOwner(business)
        // The publish result only gives the schedule row, so the week's shifts are read again
        // afterwards to pick up their new statuses.
        val row = SupabaseService.perform("publish_week") {
            publishWeekRow(business, schedule)
        }
        val shifts = weekShifts(business, schedule.weekKey)
        val published = row.model(business, shifts.map { it.id })
        cache.update(business) { snapshot ->
            var next = snapshot.upsert(published)
            for (shift in shifts) next = next.upsert(shift)
            next
        }
        // The count is taken from the re-read shifts, so drafts the server left unpublished are
        // reported to the caller.
        return Pair(published, shifts.count { it.status == ShiftStatus.DRAFT })
    }

    /**
     * Copies a source week's non-cancelled shifts onto another week. Returns
     * the created shifts and how many were skipped (no matching time on the
     * target day, or creation failed).
     */
    suspend fun copyWeek(
        business: Business,
        source: Schedule,
        targetWeekStart: Instant,
    ): Pair<List<Shift>, Int> {
        requireOwner(business)
        val calendar = business.calendar
        // The target schedule is created here if missing. Its published flag later decides,
        // through createShift, the status of every copy.
        val schedule = ensureSchedule(business, targetWeekStart)
        // This is a network load that also refreshes the cached source week. The offset computed
        // next divides the gap in milliseconds by one week (604,800,000 ms) and rounds, so a gap
        // one hour short of two weeks (1,206,000,000 ms) still gives 2.
        val shifts = loadWeek(business, source.weekStart).second
        // Whole weeks between the source week and the target week.
        val weekOffset = Math.round(
            (calendar.weekStart(targetWeekStart).toEpochMilli() - source.weekStart.toEpochMilli()) / 6.048e8,
        ).toInt()
        val copies = shifts.filter { it.status != ShiftStatus.CANCELLED }
        val created = ArrayList<Shift>()
        var skipped = 0
        for (shift in copies) {
            // The shift's own day key is used first, and its start time only if the calendar
            // cannot read that key.
            val newDay = calendar.date(shift.dayKey) ?: shift.startTime
            val dayTarget = calendar.dayKey(calendar.addingDays(weekOffset * 7, newDay))
            // Times are carried over as minutes of day, so a 22:00–06:00 shift is rebuilt from
            // 1320 and 360 on the target day. The calendar returns null when it cannot build that
            // interval.
            val window = calendar.interval(dayTarget, calendar.minuteOfDay(shift.startTime), calendar.minuteOfDay(shift.endTime))
            if (window == null) { skipped++; continue }
            // Each copy goes through createShift separately, so each one is validated and saved on
            // its own. A failure is counted as skipped rather than stopping the copy.
            try {
                created.add(
                    createShift(
                        business, schedule, window.first, window.second,
                        shift.breakMinutes, shift.note, shift.customLabel, shift.requirements,
                    ),
                )
            } catch (_: Exception) {
                skipped++
            }
        }
        return Pair(created, skipped)
    }

    /**
     * Builds one of the manager's shift templates onto the given day keys.
     * Validation comes from createShift; spans already in the week (same
     * start and end) are skipped.
     */
    suspend fun applyTemplate(
        template: ShiftTemplate,
        business: Business,
        schedule: Schedule,
        dayKeys: List<String>,
    ): List<Shift> {
        requireOwner(business)
        val calendar = business.calendar
        val created = ArrayList<Shift>()
        // Only cached shifts of this week count as existing. This is not a network read, so spans
        // that were never loaded are not detected.
        val existing = cachedWeek(business, schedule.weekStart).second
            .filter { it.status != ShiftStatus.CANCELLED }
        for (dayKey in dayKeys) {
            // A day whose interval cannot be built is skipped silently.
            val window = calendar.interval(dayKey, template.startMinuteOfDay, template.endMinuteOfDay) ?: continue
            if (existing.any { it.startTime == window.first && it.endTime == window.second }) continue
            // createShift errors are not caught here. The first failure ends the loop, and shifts
            // made before it stay created.
            created.add(
                createShift(
                    business, schedule, window.first, window.second,
                    template.breakMinutes, template.note, template.name, template.requirements,
                ),
            )
        }
        return created
    }

    /** Applies several templates in one go. */
    suspend fun applyTemplates(
        templates: List<ShiftTemplate>,
        business: Business,
        schedule: Schedule,
        dayKeys: List<String>,
    ): List<Shift> {
        val created = ArrayList<Shift>()
        // Templates are applied one after another. Each applyTemplate call reads the cache again,
        // after the earlier createShift calls have already updated it.
        for (t in templates) created.addAll(applyTemplate(t, business, schedule, dayKeys))
        return created
    }

    // MARK: Templates

    suspend fun loadTemplates(business: Business): List<ShiftTemplate> {
        requireUser()
        // Sorted by sortOrder, with name breaking ties.
        val models = SupabaseService.perform("templates") { loadTemplatesRows(business) }.map { it.model(business.ownerUserRecordName) }.sortedWith(compareBy({ it.sortOrder }, { it.name }))
        // The cached template list is replaced as a whole, so templates missing from the server
        // response leave the cache.
        cache.update(business) { it.copy(templates = models) }
        return models
    }

    suspend fun saveTemplate(template: ShiftTemplate, business: Business): ShiftTemplate {
        requireOwner(business)
        // The name is trimmed before the empty check, so a name of spaces only is rejected.
        val name = template.name.trim()
        if (name.isEmpty()) throw BusinessError.InvalidInput(if (LocalUser.isEnglish) "Template name is required" else "יש להזין שם לתבנית")
        // Unlike validate, this filter does not drop a second entry for the same role.
        val templateRow = template.copy(
            name = name.take(40),
            requirements = template.requirements.filter { it.count > 0 && business.roles.contains(it.role) },
        )
        // A record name that is not a UUID gets a fresh one, so saving such a template inserts a
        // new row instead of updating one.
        val finalTemplate = if (templateRow.requirements.isEmpty()) throw BusinessError.InvalidInput(if (LocalUser.isEnglish) "Add at least one role" else "יש להוסיף לפחות תפקיד אחד") else if (isRowID(templateRow.recordName)) templateRow else templateRow.copy(recordName = newRowID())
        // The upsert result's first row becomes the saved model, owned by the business owner's
        // record name.
        val rows = SupabaseService.perform("save template") { SaveTemplateRows().saveTemplateRows(finalTemplate) }
        val saved = SupabaseService.first(rows).model(business.ownerUserRecordName)
        cache.update(business) { it.upsert(saved) }
        return saved
    }

    /** Deletes a user-created template (soft row delete) and drops it from memory. */
    suspend fun deleteTemplate(template: ShiftTemplate, business: Business) = deleteTemplate(template.id, business)

    /** The owner's soft-deleted shifts of the last [days] days. */
    suspend fun deletedShifts(business: Business, days: Int = 30): List<Shift> =
        SupabaseService.perform("deleted_shifts") {
            // days sets how far back the server query reaches; the default is 30.
            deletedShiftsRows(business, days)
        }.map { it.model(business) }

    /** Restores a soft-deleted shift. */
    suspend fun restoreShift(shiftID: String, business: Business): Shift {
        // The restore call returns the shift row, which then gets its assignments attached like
        // any fetched shift.
        val row = SupabaseService.perform("restore_shift") {
            restoreShiftRow(shiftID)
        }
        val shift = withAssignments(row, business)
        cache.update(business) { it.upsert(shift) }
        return shift
    }

    /** Soft-deletes a template row (row ids only) and drops it from the cache. */
    suspend fun deleteTemplate(id: String, business: Business) {
        requireOwner(business)
        // Ids that are not UUIDs never reach the server, but they are still removed from the cache
        // below.
        if (isRowID(id)) {
            SupabaseService.perform("soft_delete_template") {
                com.lanreren.goldclock.business.service.deleteTemplate(id)
            }
        }
        // Runs on both paths, so a template that exists only in memory is forgotten as well.
        cache.update(business) { it.removeTemplate(id) }
    }

    /** Fetches specific templates by id; ids that aren't row ids are ignored. */
    suspend fun fetchTemplates(ids: List<String>, business: Business): List<ShiftTemplate> {
        val clean = ids.filter { isRowID(it) }
        // With no usable ids, the method returns before the user check and without a request. The
        // results are not cached; remember does that.
        if (clean.isEmpty()) return emptyList()
        requireUser()
        return SupabaseService.perform("templates by id") { fetchTemplatesRows(business, clean) }.map { it.model(business.ownerUserRecordName) }
    }

    /** Templates currently in memory. */
    fun cachedTemplates(business: Business): List<ShiftTemplate> = cache.snapshot(business.id)?.templates ?: emptyList()

    /** No-network read-through: put remotely fetched templates into memory. */
    fun remember(templates: List<ShiftTemplate>, business: Business) {
        // An empty list leaves the cache untouched instead of creating a snapshot for the
        // business.
        if (templates.isEmpty()) return
        cache.update(business) { snapshot -> templates.fold(snapshot) { acc, t -> acc.upsert(t) } }
    }

    // MARK: Conflicts

    /**
     * The reasons a [candidate] shift would be a bad fit for [userID],
     * measured against their shifts from the day before the candidate's week
     * to the day after it. [excluding] drops shifts by id; [alsoTaking] adds
     * shifts as if already taken.
     */
    suspend fun conflicts(
        userID: String,
        candidate: Shift,
        business: Business,
        member: BusinessMember?,
        availability: Availability? = null,
        excluding: Set<String> = emptySet(),
        alsoTaking: List<Shift> = emptyList(),
    ): List<ScheduleConflict> {
        val identity = normalized(userID)
        val cal = business.calendar
        // The window runs one day before and one day after the candidate's week, so rest-time
        // checks can see shifts that end or start across the week edges.
        val candidateWeek = cal.weekInterval(candidate.startTime)
        val windowStart = cal.addingDays(-1, candidateWeek.start)
        val windowEnd = cal.addingDays(1, candidateWeek.end)
        // A network load of the user's non-draft shifts in that window.
        val shifts = loadShifts(identity, business, windowStart, windowEnd).toMutableList()
        // Extra shifts that are already loaded are skipped. Otherwise a self-claim assignment for
        // this user is added if missing, so the checker treats the shift as taken.
        for (extra in alsoTaking) {
            if (shifts.any { it.id == extra.id }) continue
            shifts.add(if (extra.isAssigned(identity)) extra else extra.copy(assignments = extra.assignments + Assignment(identity, "", AssignmentSource.SELF_CLAIM)))
        }
        // The exclusion runs after the extras are added, so an id in excluding also drops an
        // alsoTaking shift.
        val filtered = shifts.filter { it.id !in excluding }
        // A member's own weekly cap wins; with no member, the business cap applies.
        val maxHours = member?.effectiveMaxWeeklyHours(business) ?: business.maxWeeklyHours
        return ConflictChecker.check(
            candidate,
            identity,
            filtered,
            cal,
            maxHours,
            business.minRestHours,
            availability,
            canWorkDoubles(identity, member, business),
            LocalUser.isEnglish,
        )
    }

    /** Owners are always trusted to double; a member needs the flag. */
    fun canWorkDoubles(userID: String, member: BusinessMember?, business: Business): Boolean =
        TrustPolicy.isOwner(normalized(userID), business) || (member?.canWorkDoubles == true)

    // MARK: Claims

    suspend fun claim(
        shift: Shift,
        role: String,
        business: Business,
        membership: BusinessMembership,
    ): Shift {
        // Checks run in this order: business active, membership approved, role held, then no
        // blocking conflicts. The Conflicts error carries every conflict found, including
        // non-blocking ones.
        val identity = requireUser()
        if (!business.isActive) throw BusinessError.BusinessClosed
        if (!membership.isApproved) throw BusinessError.NotMember
        if (!membership.myRoles.contains(role)) throw BusinessError.RoleNotAllowed
        val conflicts = conflicts(identity, shift, business, membership.member)
        if (conflicts.any { it.isBlocking }) throw BusinessError.Conflicts(conflicts)
        SupabaseService.perform("claim_shift") { claimShiftRpc(shift, role) }
        return fetchShift(shift.id, business)
    }

    /**
     * Claims two same-day shifts as one double. Both are checked against each other before either
     * is claimed. The earlier one is claimed first, and if the second claim fails, the first is
     * released again before the error is rethrown.
     */
    suspend fun claimDouble(
        first: Shift,
        firstRole: String,
        second: Shift,
        secondRole: String,
        business: Business,
        membership: BusinessMembership,
    ): List<Shift> {
        val identity = requireUser()
        if (!business.isActive) throw BusinessError.BusinessClosed
        if (!membership.isApproved) throw BusinessError.NotMember
        if (!canWorkDoubles(identity, membership.member, business)) throw BusinessError.DoublesNotAllowed
        // The same id twice, different day keys, or overlapping times are all refused with the
        // same message.
        if (first.id == second.id || first.dayKey != second.dayKey || ConflictChecker.overlaps(first, second)) {
            throw BusinessError.InvalidInput(if (LocalUser.isEnglish) "Choose two separate shifts on the same day" else "יש לבחור שתי משמרות נפרדות באותו יום")
        }
        // Ordered by start time, so ordered[0] is always the earlier shift whatever the argument
        // order.
        val ordered = if (first.startTime <= second.startTime) listOf(first to firstRole, second to secondRole) else listOf(second to secondRole, first to firstRole)
        // Gives the pair opposite to index: 0 yields ordered[1] and 1 yields ordered[0].
        fun otherOf(index: Int) = listOf(ordered[1], ordered[0])[index]
        // Each check counts the other shift as already taken.
        val firstConflicts = conflicts(identity, ordered[0].first, business, membership.member, alsoTaking = listOf(otherOf(0).first))
        // Each check adds the other shift through alsoTaking, so the combined hours and rest gaps
        // of the double are judged before anything is claimed.
        val secondConflicts = conflicts(identity, ordered[1].first, business, membership.member, alsoTaking = listOf(otherOf(1).first))
        // distinct removes conflicts that both checks reported.
        val combined = (firstConflicts + secondConflicts).distinct()
        if (combined.any { it.isBlocking }) throw BusinessError.Conflicts(combined)
        // claim runs its own checks again. When the second claim's conflicts are loaded, the first
        // shift already comes from the server as claimed.
        val firstResult = claim(ordered[0].first, ordered[0].second, business, membership)
        val secondResult = try {
            claim(ordered[1].first, ordered[1].second, business, membership)
        } catch (error: Exception) {
            try {
                // Undoes the first claim. If this fails too, the error is swallowed so the caller
                // still sees the second claim's error.
                releaseJustClaimed(firstResult, business)
            } catch (_: Exception) {
                // Compensation is best-effort; the original error is rethrown.
            }
            throw error
        }
        return listOf(firstResult, secondResult)
    }

    /**
     * Releases a claim made moments earlier, without the unclaim cutoff check.
     */
    private suspend fun releaseJustClaimed(shift: Shift, business: Business) {
        // The package function is named in full because this member method has the same name.
        SupabaseService.perform("unclaim_shift") { com.lanreren.goldclock.business.service.releaseJustClaimed(shift) }
        try {
            // The refresh only updates the cache; its failure is ignored.
            fetchShift(shift.id, business)
        } catch (_: Exception) {
        }
    }

    /**
     * Releases my own slot on [shift]; refused once the shift starts within
     * the business's unclaim cutoff.
     */
    @Throws(BusinessError.TooLateToUnclaim::class)
    suspend fun unclaim(shift: Shift, business: Business, membership: BusinessMembership): Shift {
        requireUser()
        // Fractional hours, negative once the start has passed.
        val hoursUntil = (shift.startTime.toEpochMilli() - System.currentTimeMillis()) / 3_600_000.0
        // Refused at or inside the cutoff: with a 12-hour cutoff, a shift starting in 11.5 hours,
        // or one already started, throws.
        if (hoursUntil <= business.unclaimCutoffHours) {
            throw BusinessError.TooLateToUnclaim(business.unclaimCutoffHours)
        }
        SupabaseService.perform("unclaim_shift") { unclaimShift(shift) }
        return fetchShift(shift.id, business)
    }

    // MARK: Assignments (owner)

    /** Assigns [userID] to [shift] at [role]. */
    suspend fun assign(userID: String, role: String, shift: Shift, business: Business): Shift {
        requireOwner(business)
        // The role must be one of the business roles, not just one the member holds.
        if (!business.roles.contains(role)) throw BusinessError.RoleNotAllowed
        val identity = normalized(userID)
        // Checked against the shift object passed in, so it relies on that object's assignments
        // being current.
        if (shift.isAssigned(identity)) throw BusinessError.AlreadyAssigned
        // The normalized id is sent, and the shift is re-read afterwards so the result and cache
        // show the server's assignments.
        SupabaseService.perform("assign_shift") { assignShiftRpc(shift, identity, role) }
        return fetchShift(shift.id, business)
    }

    /**
     * Removes userID's assignment on the server, then re-reads the shift into the cache.
     */
    suspend fun unassign(userID: String, shift: Shift, business: Business): Shift {
        requireOwner(business)
        SupabaseService.perform("unassign_shift") { unassignShift(shift, userID) }
        return fetchShift(shift.id, business)
    }

    // MARK: Reinforcement (second shift)

    /** (Re)sets a shift's reinforcement start and needed roles. */
    suspend fun setReinforcementNeed(from: Instant, required: List<RoleRequirement>, shift: Shift, business: Business): Shift {
        // The server call sets the reinforcement start and roles, and the shift is then re-read so
        // the returned model reflects them.
        SupabaseService.perform("set_reinforcement_need") {
            SetReinforcementNeed().setReinforcementNeed(shift, from, required)
        }
        return fetchShift(shift.id, business)
    }

    /** Claims a reinforcement role on a shift. */
    suspend fun claimReinforcement(shift: Shift, role: String, business: Business): Shift {
        // The role is claimed on the server; the fresh shift is then fetched into the cache.
        SupabaseService.perform("claim_reinforcement") {
            claimReinforcementRpc(shift, role)
        }
        return fetchShift(shift.id, business)
    }

    /** Sets one assignee's start time on [shift]. */
    suspend fun setReinforcement(userID: String, start: Instant?, shift: Shift, business: Business): Shift {
        // A null start is passed through to the server call as is.
        SupabaseService.perform("set_assignment_start") {
            SetReinforcement().setReinforcement(shift, userID, start)
        }
        return fetchShift(shift.id, business)
    }

    /**
     * Drops [userID] from their future shifts; a non-owner may only free
     * themselves. Returns how many were freed.
     */
    suspend fun removeUserFromFutureShifts(business: Business, userID: String, kind: ShiftChangeKind, actorName: String): Int {
        val me = requireUser()
        val userID = normalized(userID)
        // A member asking to free someone else gets 0 back with no network call.
        val iAmOwner = TrustPolicy.isOwner(me, business)
        // A member may only free themselves.
        if (!iAmOwner && userID != me) return 0
        // All future shifts come back from the server, and only those with this user assigned are
        // kept.
        val future = withAssignments(SupabaseService.perform("future shifts") { removeUserFromFutureShiftsRows(business) }, business).filter { it.isAssigned(userID) }
        var freed = 0
        for (shift in future) {
            try {
                // Each shift is freed in its own request, passing whether the caller is the owner.
                SupabaseService.perform("free shift") { com.lanreren.goldclock.business.service.removeUserFromFutureShifts(iAmOwner, shift, userID) }
            } catch (_: Exception) {
                // A failed shift is skipped and not counted.
                continue
            }
            // Counted only after the request succeeded.
            freed++
            // Mirror the freed slot into the cache.
            cache.update(business) { snapshot ->
                val current = snapshot.shifts[shift.id] ?: return@update snapshot
                // A shift that is not cached is left alone. Otherwise every assignment whose
                // normalized user id matches is dropped.
                snapshot.copy(shifts = snapshot.shifts + (shift.id to current.copy(assignments = current.assignments.filterNot { normalized(it.userID) == userID })))
            }
        }
        return freed
    }

    /** Cancels the business's future shifts (owner). Returns how many were cancelled. */
    suspend fun cancelFutureShifts(business: Business, actorName: String): Int {
        requireOwner(business)
        // The actor name passed in is stamped on every cancelled row.
        val patch = shiftPatch(ShiftChangeKind.CANCEL, actorName) {
            put("status", ShiftStatus.CANCELLED.raw)
        }
        // Only the rows the server returns are modeled and cached.
        val cancelled = SupabaseService.perform("cancel future") { cancelFutureShiftRows(patch, business) }.let { list -> withAssignments(list, business) }
        cache.update(business) { snapshot -> cancelled.fold(snapshot) { acc, s -> acc.upsert(s) } }
        // The count is the number of rows returned, not the number asked for.
        return cancelled.size
    }

    // MARK: Private queries

    internal suspend fun scheduleRow(business: Business, weekKey: String): GCScheduleRow? = SupabaseService.perform("schedule") { ScheduleRowRows().scheduleRowRows(business, weekKey) }.firstOrNull()

    /**
     * Returns null for a non-UUID id without a request, otherwise the first matching row.
     */
    private suspend fun shiftRow(id: String, business: Business): GCShiftRow? {
        if (!isRowID(id)) return null
        return SupabaseService.perform("shift") { ShiftRowRows().shiftRowRows(id, business) }.firstOrNull()
    }

    /**
     * Checks the span and the break, and keeps the requirements with a
     * positive count for a known role, first entry per role.
     */
    private fun validate(
        start: Instant,
        end: Instant,
        breakMinutes: Int,
        requirements: List<RoleRequirement>,
        business: Business,
    ): List<RoleRequirement> {
        // The language is read once, so all messages from one call share it.
        val english = LocalUser.isEnglish
        // Span in seconds, e.g. 08:00 to 16:00 gives 28,800.
        val seconds = (end.toEpochMilli() - start.toEpochMilli()) / 1_000.0
        if (!end.isAfter(start)) throw BusinessError.InvalidInput(if (english) "End time must be after start time" else "שעת הסיום חייבת להיות אחרי שעת ההתחלה")
        // Exactly 24 hours passes; anything longer fails.
        if (seconds > maxShiftHours * 3600) throw BusinessError.InvalidInput(if (english) "A shift cannot exceed 24 hours" else "משמרת לא יכולה לעלות על 24 שעות")
        // The break must be strictly shorter than the span: for 28,800 seconds, 480 minutes fails
        // and 479 passes. A negative break counts as 0.
        if (max(0, breakMinutes) * 60.0 >= seconds) throw BusinessError.InvalidInput(if (english) "Break is longer than the shift" else "ההפסקה ארוכה מהמשמרת")
        val seen = HashSet<String>()
        // seen.add comes last in the condition, so only qualifying entries claim a role. In
        // [cook×0, cook×2, waiter×1], cook×0 is dropped by its count, and cook×2 and waiter×1 are
        // kept.
        val reqs = requirements.filter { it.count > 0 && business.roles.contains(it.role) && seen.add(it.role) }
        if (reqs.isEmpty()) throw BusinessError.InvalidInput(if (english) "Add at least one role with headcount" else "יש להגדיר לפחות תפקיד אחד עם כמות עובדים")
        return reqs
    }

    /**
     * Sorted by start time, then by id, so shifts that start together keep a steady order.
     */
    private suspend fun weekShifts(business: Business, weekKey: String): List<Shift> =
        withAssignments(SupabaseService.perform("week shifts") { weekShiftsRows(business, weekKey) }, business).sortedWith(compareBy({ it.startTime }, { it.id }))

    private suspend fun withAssignments(rows: List<GCShiftRow>, business: Business): List<Shift> {
        // An empty input sends no assignment requests.
        if (rows.isEmpty()) return emptyList()
        val assignments = mutableMapOf<String, MutableList<GCAssignmentRow>>()
        // Ids are sent in chunks of 100, so 250 shifts take three requests (100, 100, 50).
        for (chunk in rows.map { it.id }.chunked(100)) {
            for (a in SupabaseService.perform("assignments") { fetchAssignments(chunk) }) {
                assignments.getOrPut(a.shift_id) { mutableListOf() }.add(a)
            }
        }
        // The row order is kept, and a shift with no assignment rows gets an empty list.
        return rows.map { row -> row.model(business, assignments[row.id].orEmpty().map { it.model }) }
    }

    /**
     * A single-row form of the list version, throwing NotFound if no model comes back.
     */
    private suspend fun withAssignments(row: GCShiftRow, business: Business): Shift =
        withAssignments(listOf(row), business).firstOrNull() ?: throw BusinessError.NotFound

}
