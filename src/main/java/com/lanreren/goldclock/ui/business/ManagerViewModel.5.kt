/*
 * Applies a manager's schedule edits to the viewed week. Each mutation calls ScheduleService
 * inside run, then rewrites the state through set so the shift list reflects the change. run takes
 * a success toast in English or Hebrew and returns a Boolean. publish and copyLastWeek pass a null
 * toast and pick their own message from the result. Partial failures go into the state's error
 * field as BusinessError.InvalidInput rather than into a toast.
 */
package com.lanreren.goldclock.ui.business

import androidx.lifecycle.ViewModel
import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.RoleRequirement
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.service.ScheduleService
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * View model behind the manager screens: holds the [ManagerState] of the viewed week and runs the
 * schedule mutations against it.
 */
class ManagerViewModel : ViewModel() {
    /**
     * The ManagerState that every set call below replaces through copy.
     */
    private val state: MutableStateFlow<ManagerState>

    /** Updates a shift's times, break, note, label and role requirements. */
    suspend fun updateShift(
        shift: Shift,
        start: Instant,
        end: Instant,
        breakMinutes: Int,
        note: String,
        label: String,
        requirements: List<RoleRequirement>,
    ) = run(successToast = if (isEnglish()) "Shift updated" else "המשמרת עודכנה") {
        ScheduleService.updateShift(shift, business, start, end, breakMinutes, note, label, requirements)
        // The shift list is re-read only after the service call returns, so a throwing update
        // leaves the state untouched.
        set { copy(shifts = cachedShifts()) }
    }

    suspend fun cancelShift(shift: Shift) = run(successToast = if (isEnglish()) "Shift cancelled" else "המשמרת בוטלה") {
        ScheduleService.cancelShift(shift, business)
        set { copy(shifts = cachedShifts()) }
    }

    suspend fun deleteDraft(shift: Shift) = run(successToast = if (isEnglish()) "Draft deleted" else "הטיוטה נמחקה") {
        // Unlike update and cancel, deleting a draft first obtains the week's schedule through
        // ensureSchedule.
        val schedule = ensureSchedule()
        ScheduleService.deleteDraftShift(shift, business, schedule)
        set { copy(shifts = cachedShifts()) }
    }

    /**
     * Publishes the week. Returns how many shifts could not be published, or `null` when the call
     * failed.
     */
    suspend fun publish(): Int? {
        // This is captured outside the block because run only yields a Boolean. It stays null
        // unless the block reaches its last line.
        var failed: Int? = null
        val ok = run(successToast = null) {
            val schedule = ensureSchedule()
            val (published, skipped) = ScheduleService.publishWeek(business, schedule)
            set { copy(schedule = published, shifts = cachedShifts()) }
            failed = skipped
        }
        if (!ok) return null
        // If publishWeek skipped 2 shifts, the state error reads "2 shift(s) were not published…".
        // If it skipped 0, only the toast is shown.
        val skipped = failed ?: 0
        if (skipped > 0) {
            set {
                copy(
                    error = BusinessError.InvalidInput(
                        if (isEnglish()) "$skipped shift(s) were not published. Tap Publish again to retry."
                        else if (skipped == 1) "משמרת אחת לא פורסמה. לחץ שוב על \"פרסם\" כדי לנסות שוב."
                        else "$skipped משמרות לא פורסמו. לחץ שוב על \"פרסם\" כדי לנסות שוב."
                    )
                )
            }
        } else {
            show(if (isEnglish()) "Schedule published" else "הלוח פורסם ✨")
        }
        // This is 0 when every shift was published. Null is returned only when ok is false.
        return failed
    }

    /** Copies last week's shifts into the viewed week. Returns true on success. */
    suspend fun copyLastWeek(): Boolean {
        var copied = 0
        var skipped = 0
        val ok = run(successToast = null) {
            val lastWeek = cal.weekStart(-1, s.weekStart)
            val (lastSchedule, _) = ScheduleService.loadWeek(business, lastWeek)
            // Throwing here ends the block before copyWeek runs, so the viewed week is unchanged.
            if (lastSchedule == null) throw BusinessError.InvalidInput(
                if (isEnglish()) "Last week has no shifts" else "בשבוע הקודם אין משמרות"
            )
            val (created, failedCount) = ScheduleService.copyWeek(business, lastSchedule, s.weekStart)
            copied = created.size
            skipped = failedCount
            loadWeek()
        }
        if (!ok) return false
        // Copied 0 with skipped 0 means last week had nothing to copy, while copied 0 with skipped
        // 3 means every copy failed. Both cases return false even though run succeeded.
        if (copied == 0) {
            set {
                copy(
                    error = BusinessError.InvalidInput(
                        if (skipped == 0) {
                            if (isEnglish()) "Last week has no shifts" else "בשבוע הקודם אין משמרות"
                        } else {
                            if (isEnglish()) "No shift could be copied. Check your connection and try again."
                            else "אף משמרת לא הועתקה. בדוק את החיבור ונסה שוב."
                        }
                    )
                )
            }
            return false
        }
        var message = bizCount(copied, "משמרת אחת הועתקה", "משמרות הועתקו", "shift copied", "shifts copied", isEnglish())
        // Append how many shifts failed to copy.
        if (skipped != 0) {
            // With copied 5 and skipped 2, the bizCount text gets " · 2 could not be" appended.
            message += if (isEnglish()) " · $skipped could not be" else " · $skipped לא הועתקו"
        }
        show(message)
        return true
    }

}
