/*
 * Drives a manager's scheduling screen by passing each action to ScheduleService and then updating
 * a ManagerState held in a MutableStateFlow. Most actions go through run, which takes an English
 * or Hebrew message and a block, and returns a Boolean to the caller. Actions that change shifts
 * then read cachedShifts() again and store it in state. Actions that need a schedule get one from
 * ensureSchedule() before calling the service.
 */
package com.lanreren.goldclock.ui.business

import androidx.lifecycle.ViewModel
import com.lanreren.goldclock.business.model.BusinessMember
import com.lanreren.goldclock.business.model.JoinRequest
import com.lanreren.goldclock.business.model.MemberStatus
import com.lanreren.goldclock.business.model.RoleRequirement
import com.lanreren.goldclock.business.model.ScheduleConflict
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftRequest
import com.lanreren.goldclock.business.model.ShiftTemplate
import com.lanreren.goldclock.business.model.StaffLevel
import com.lanreren.goldclock.business.service.ScheduleService
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow

class ManagerViewModel : ViewModel() {
    /**
     * Starts as a default ManagerState; every set { copy(...) } in this class replaces it with a
     * changed copy.
     */
    private val state = MutableStateFlow(ManagerState())

    suspend fun applyTemplates(templates: List<ShiftTemplate>, dayKeys: List<String>): Boolean = run(if (isEnglish()) "Shifts added" else "המשמרות נוספו") {
        // The schedule from ensureSchedule() is the target the templates are written into; only
        // the days named in dayKeys are passed on.
        val current = ensureSchedule()
        ScheduleService.applyTemplates(
            templates = templates,
            business = business,
            into = current,
            onlyWeekStartDayKeys = dayKeys,
        )
        set { copy(cachedShifts = cachedShifts()) }
    }

    suspend fun fillWeekFromStandingShifts(): Boolean {
        // A call made while a fill is in progress returns false at once, so two fills never run
        // together.
        if (s.isFilling) return false
        set { copy(isFilling = true) }
        return try {
            // (shifts added, standing shifts due this week)
            var count = Pair(0, 0)
            // Passes null instead of a message because the text depends on the counts, which are
            // known only after the block has run.
            val ok = run(null) {
                val c = ensureSchedule()
                count = ScheduleService.fillStandingShifts(business, c)
            }
            if (ok) {
                val (added, totalPlaceholders) = count
                // Branch order matters. (0, 0) gives "no standing shifts left", and (0, 4) gives
                // "already has them". (3, 5) on a published schedule gives "3 drafts added…". The
                // Hebrew branches pick a singular form when added is 1.
                val msg = when {
                    totalPlaceholders == 0 -> if (isEnglish()) "No standing shifts left this week" else "לא נשארו השבוע משמרות קבועות להוסיף"
                    added == 0 -> if (isEnglish()) "This week already has the standing shifts" else "השבוע כבר כולל את המשמרות הקבועות"
                    isPublished() && isEnglish() -> "$added drafts added. Publish the changes so staff see them"
                    isPublished() ->
                        if (added == 1) "נוספה טיוטה אחת. פרסם את השינויים כדי שהעובדים יראו"
                        else "נוספו $added טיוטות. פרסם את השינויים כדי שהעובדים יראו"
                    isEnglish() -> "$added shifts added"
                    else -> if (added == 1) "נוספה משמרת אחת" else "נוספו $added משמרות"
                }
                show(msg)
            }
            ok
        } finally {
            // Runs in finally, so isFilling is cleared even when run or show throws.
            set { copy(isFilling = false) }
        }
    }

    suspend fun updateScheduleNote(note: String, deadline: Instant?): Boolean = run(if (isEnglish()) "Saved" else "נשמר") {
        val updated = ScheduleService.updateScheduleNote(
            into = ensureSchedule(),
            business = business,
            note = note,
            requestsDeadline = deadline,
        )
        // Stores the schedule the service returns, so the note and the requests deadline show
        // without a reload. A null deadline is passed through unchanged.
        set { copy(schedule = updated) }
    }

    /**
     * Any exception becomes null, so a null result means the check failed, not that it returned an
     * empty list.
     */
    suspend fun conflicts(userID: String, shift: Shift): List<ScheduleConflict>? = try {
        ScheduleService.conflicts(
            userID = userID,
            shift = shift,
            business = business,
            member = member(userID),
            availability = availability(userID),
        )
    } catch (e: Exception) { null }

    suspend fun assign(userID: String, role: String, shift: Shift): Boolean = run(if (isEnglish()) "Assigned" else "שובץ") {
        ScheduleService.assign(
            userID = userID,
            role = role,
            shift = shift,
            business = business,
            member = member(userID),
            availability = availability(userID),
            shifts = cachedShifts(),
        )
        set { copy(cachedShifts = cachedShifts()) }
    }

    suspend fun unassign(userID: String, shift: Shift): Boolean = run(if (isEnglish()) "Removed" else "הוסר") {
        // The shift is identified to the service only by its startTime.
        ScheduleService.unassign(userID, shift.startTime)
        set { copy(cachedShifts = cachedShifts()) }
    }

    suspend fun setReinforcementNeed(from: Instant, required: List<RoleRequirement>, shift: Shift): Boolean = run(if (isEnglish()) "Saved" else "נשמר") {
        ScheduleService.setReinforcementNeed(
            from = from,
            required = required,
            shift = shift,
            allShifts = cachedShifts(),
            availabilities = s.availabilities,
            members = s.members.filter { it.status == MemberStatus.APPROVED }.map { it.asStaff },
        )
        set { copy(cachedShifts = cachedShifts()) }
    }

    suspend fun setReinforcement(userID: String, start: Instant, shift: Shift): Boolean = run(if (isEnglish()) "Saved" else "נשמר") {
        ScheduleService.setReinforcement(
            userID = userID,
            from = start,
            shift = shift,
            allShifts = cachedShifts(),
            availability = availability(userID),
            member = member(userID),
            members = s.members.filter { it.status == MemberStatus.APPROVED }.map { it.asStaff },
            availabilities = s.availabilities,
        )
        set { copy(cachedShifts = cachedShifts()) }
    }

    suspend fun approve(join: JoinRequest, roles: List<String>, maxWeeklyHours: Double, canWorkDoubles: Boolean, level: StaffLevel): Boolean = run(if (isEnglish()) "Approved" else "אושר") {
        ScheduleService.approveJoin(join, roles, maxWeeklyHours, canWorkDoubles, level)
    }

    suspend fun reject(join: JoinRequest): Boolean = run(if (isEnglish()) "Rejected" else "נדחה") {
        ScheduleService.rejectJoin(join, business)
    }

    suspend fun removeMember(member: BusinessMember): Boolean = run(if (isEnglish()) "Member removed" else "העובד הוסר") {
        ScheduleService.removeMember(member, business)
    }

    suspend fun forgetMember(member: BusinessMember): Boolean = run(if (isEnglish()) "Deleted" else "נמחק") {
        ScheduleService.forgetMember(member)
    }

    /**
     * Lists members whose status is anything but APPROVED, leaving out the business owner. The
     * list is sorted by userRecordID in reverse string order; for example, "b" comes before "a".
     */
    fun getFormerStaff(): List<BusinessMember> = s.members
        .filter { it.status != MemberStatus.APPROVED && it.userRecordID != business.ownerUserRecordName }
        .sortedByDescending { it.userRecordID }

    suspend fun updateMember(member: BusinessMember, roles: List<String>, maxWeeklyHours: Double, canWorkDoubles: Boolean, level: StaffLevel): Boolean = run(if (isEnglish()) "Saved" else "נשמר") {
        ScheduleService.updateMember(member, roles, maxWeeklyHours, canWorkDoubles, level)
    }

    suspend fun approveRequest(request: ShiftRequest): Boolean = run(if (isEnglish()) "Request approved" else "הבקשה אושרה") {
        ScheduleService.approveRequest(request, business)
        // Shifts are re-read after approval because an approved request can change them.
        set { copy(cachedShifts = cachedShifts()) }
    }
}
