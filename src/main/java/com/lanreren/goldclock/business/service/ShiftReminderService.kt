/*
 * Schedules and cancels local shift and constraints-deadline alerts with AlarmManager. It records
 * every pending alarm id in a string-set preference so that later rebuilds and removals can find
 * those alarms and cancel them. rebuildAll passes the cached shifts of each business the user owns
 * or is approved in to rebuild. rebuild clears that business's ids and then sets pre-shift and
 * at-start alarms through schedule. When an alarm fires, ReminderReceiver drops its id from the
 * registry and posts a notification whose tap reopens MainActivity, and handleTap turns that tap
 * into a BusinessRouter call.
 */
package com.lanreren.goldclock.business.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lanreren.goldclock.MainActivity
import com.lanreren.goldclock.R
import com.lanreren.goldclock.business.GC
import com.lanreren.goldclock.business.LocalUser
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.RecordNames
import com.lanreren.goldclock.business.model.Schedule
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftStatus
import com.lanreren.goldclock.business.supabase.SupabaseService
import com.lanreren.goldclock.clock.Notifier
import java.time.Instant

/**
 * Local "you're scheduled" alerts — native AlarmManager, no backend.
 *
 * Two alerts per shift, set straight from the published schedules we already hold:
 *
 *   • **reminder** — a few minutes before it starts (lead time), when the lead
 *     time is above 0.
 *   • **at start** — exactly when it begins, for everyone.
 *
 * We only schedule inside a rolling [horizonDays] window.
 *
 * The tap deep-link goes through BusinessRouter.
 */
object ShiftReminderService {

    /**
     * Every shift alarm id starts with this prefix followed by the business's uuid part, so
     * removeAll and per-business cancels can match alarms by prefix.
     */
    const val prefix = "gc.shift."
    const val constraintsPrefix = "gc.constraints."
    private const val enabledKey = "gc.remindersEnabled"
    private const val minutesKey = "gc.reminderMinutes"
    /**
     * Preference holding the string set of alarm ids currently scheduled; cancel can only find
     * alarms whose ids are listed here.
     */
    private const val scheduledKey = "gc.reminders.scheduled"

    /** Master on/off. Default ON. */
    var isEnabled: Boolean
        get() = GC.prefs.getBoolean(enabledKey, true)
        set(v) { GC.prefs.edit().putBoolean(enabledKey, v).apply() }

    /** Employee's local lead-time override (0 = fall back to the business default). */
    var reminderMinutesOverride: Int
        get() = GC.prefs.getInt(minutesKey, 0)
        set(v) { GC.prefs.edit().putInt(minutesKey, v).apply() }

    /** The lead time that applies: the local override, else the business default. */
    fun reminderMinutes(business: Business): Int =
        if (reminderMinutesOverride > 0) reminderMinutesOverride else maxOf(0, business.reminderMinutesDefault)

    /** Rebuild reminders for every business the user owns or is approved in. */
    fun rebuildAll() {
        // Without a signed-in user nothing is rebuilt, and existing alarms are left as they are.
        val uid = BusinessSyncCoordinator.me ?: return
        for (m in BusinessSyncCoordinator.memberships.value) {
            // Members who are neither owners nor approved are skipped, so any alarms they already
            // had stay until removed elsewhere.
            if (!m.isOwner && !m.isApproved) continue
            // A business with no cached snapshot yields an empty list, and rebuild then still
            // clears that business's alarms.
            val shifts = BusinessCache.snapshot(m.business.id)?.shiftsAssignedTo(uid) ?: emptyList()
            rebuild(shifts, m.business, LocalUser.isEnglish)
        }
    }

    /**
     * Rebuild one business's shift reminders (pre-shift lead + at-start).
     */
    fun rebuild(
        myShifts: List<Shift>,
        business: Business,
        isEnglish: Boolean,
    ) {
        // Ids look like gc.shift.<uuidPart>.<shiftId>.pre or .start; the trailing dot stops one
        // business's tag from prefix-matching a longer uuid part.
        val groupTag = "$prefix${RecordNames.uuidPart(business.id)}."
        // Clearing runs before the enabled check, so calling rebuild with reminders switched off
        // removes all of that business's shift alarms.
        cancel { it.startsWith(groupTag) }
        if (!isEnabled) return

        val now = Instant.now()
        // 14 days × 24 × 3,600 = 1,209,600 seconds after now.
        val horizonEnd = now.plusSeconds(horizonDays * 24L * 3_600L)
        // For example, an override of 10 gives 10, while no override with a business default of -5
        // gives 0, which suppresses the pre-shift alarm below.
        val lead = reminderMinutes(business)
        val cal = business.calendar
        val uid = SupabaseService.userID ?: ""

        for (shift in myShifts) {
            val start = shift.start(uid)
            if (shift.status != ShiftStatus.PUBLISHED) continue
            // Skips shifts whose start for this user is not strictly after now, and shifts whose
            // startTime is at or beyond the horizon end.
            if (!start.isAfter(now) || !shift.startTime.isBefore(horizonEnd)) continue

            val shiftId = "$groupTag${shift.id}"
            val range = cal.timeRangeString(start, shift.endTime)

            // (a) pre-shift lead-time reminder — only when a lead time applies.
            val leadAt = start.minusSeconds(lead * 60L)
            // With a lead of 15 and a start of 09:00, leadAt is 08:45; if it is already 08:50,
            // only the at-start alarm is set.
            if (lead > 0 && leadAt.isAfter(now)) {
                schedule(
                    "$shiftId.pre", leadAt,
                    if (isEnglish) "Shift in $lead min · ${business.name}"
                    else "משמרת בעוד $lead דק׳ · ${business.name}",
                    "${cal.dayLabel(start, isEnglish)} $range",
                    business.id, shift.id, shift.dayKey, null,
                )
            }

            // (b) at the exact start — everyone.
            val startBody = if (AppRoleStore.shared.isOwnerApp) "${business.name} $range"
            else (if (isEnglish) "Tap to start the clock · ${business.name} " else "הקש כדי להפעיל את השעון · ${business.name} ") +
                range
            // Set for every published future shift in the window, whether or not a lead time
            // applies.
            schedule(
                "$shiftId.start", start,
                if (isEnglish) "Your shift starts now" else "המשמרת שלך מתחילה עכשיו",
                startBody,
                business.id, shift.id, shift.dayKey, null,
            )
        }
    }

    /**
     * Sets one alarm a day before the schedule's constraints deadline and replaces any earlier
     * alarm for the same schedule.
     */
    fun scheduleConstraintsReminder(schedule: Schedule, business: Business, isEnglish: Boolean) {
        val id = "$constraintsPrefix${schedule.recordName}"
        cancel { it == id }
        if (!isEnabled) return
        // A schedule without a deadline gets no reminder, but any earlier reminder for it was
        // still cancelled above.
        val deadline = schedule.constraintsDeadline ?: return
        // A deadline of Thursday 20:00 gives a reminder at Wednesday 20:00; if that moment has
        // passed, nothing is scheduled even when the deadline is still ahead.
        val remindAt = deadline.minusSeconds(24 * 3_600L)
        if (!remindAt.isAfter(Instant.now())) return

        schedule(
            id, remindAt,
            if (isEnglish) "Constraints due tomorrow · ${business.name}"
            else "מחר מסתיימת הגשת האילוצים · ${business.name}",
            if (isEnglish) "Mark when you can't work next week"
            else "סמן מתי אתה לא יכול לעבוד בשבוע הבא",
            business.id, null, null, schedule.weekKey,
        )
    }

    /**
     * Cancels every registered shift and constraints alarm across all businesses.
     */
    fun removeAll() { cancel { it.startsWith(prefix) || it.startsWith(constraintsPrefix) } }
    fun remove(business: Business) {
        val g = "$prefix${RecordNames.uuidPart(business.id)}."
        // A constraints id is matched only when its schedule recordName begins with
        // schedule_<uuidPart>_.
        val c = "${constraintsPrefix}schedule_${RecordNames.uuidPart(business.id)}_"
        cancel { it.startsWith(g) || it.startsWith(c) }
    }

    // ── internals ────────────────────────────────────────────────────────────────

    private const val horizonDays = 14

    /**
     * Returns a mutable copy, so callers can edit it without touching the set instance held by
     * preferences; every change is written back explicitly.
     */
    private fun scheduled(): MutableSet<String> =
        GC.prefs.getStringSet(scheduledKey, emptySet()).orEmpty().toMutableSet()

    /**
     * The request code is always 0, so the per-id data URI is what keeps each alarm's
     * PendingIntent distinct. Extras are not part of that match, which lets cancel find the alarm
     * with a bare intent(id).
     */
    private fun intent(id: String): Intent =
        Intent(GC.app, ReminderReceiver::class.java)
            .setAction("com.lanreren.goldclock.REMINDER")
            .setData(android.net.Uri.parse("goldclock://reminder/$id"))

    private fun schedule(
        id: String,
        at: Instant,
        title: String,
        body: String,
        businessId: String,
        shiftId: String?,
        dayKey: String?,
        weekKey: String?,
    ) {
        // If a PendingIntent for this id already exists, FLAG_UPDATE_CURRENT refreshes its extras,
        // so rescheduling the same id updates its text and time.
        val pi = PendingIntent.getBroadcast(
            GC.app, 0,
            intent(id)
                .putExtra("id", id)
                .putExtra("title", title)
                .putExtra("body", body)
                .putExtra("businessID", businessId)
                .putExtra("shiftID", shiftId)
                .putExtra("dayKey", dayKey)
                .putExtra("weekKey", weekKey),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val am = GC.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // An instant that has already passed, or is less than a second away, is moved to one
        // second from now so the alarm still fires promptly.
        val at0 = maxOf(System.currentTimeMillis() + 1000, at.toEpochMilli())
        // Exact when granted; a coarse fallback if not (best-effort reminder).
        try {
            // From Android 12 on, when exact-alarm access is missing, a 10-minute window starting
            // at at0 is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setWindow(AlarmManager.RTC_WAKEUP, at0, 10 * 60_000L, pi)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at0, pi)
            }
        } catch (_: SecurityException) {
            // If the exact call is refused anyway, the same 10-minute window is used.
            am.setWindow(AlarmManager.RTC_WAKEUP, at0, 10 * 60_000L, pi)
        }
        // The id is added to the registry only after the alarm is set; a duplicate id leaves the
        // set unchanged.
        val set = scheduled().also { it.add(id) }
        GC.prefs.edit().putStringSet(scheduledKey, set).apply()
    }

    private fun cancel(matches: (String) -> Boolean) {
        val set = scheduled()
        // Only ids present in the registry can be cancelled; an alarm that was never recorded is
        // not seen here.
        val victims = set.filter(matches)
        if (victims.isEmpty()) return
        val am = GC.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val nm = NotificationManagerCompat.from(GC.app)
        for (id in victims) {
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so a missing
            // alarm is skipped rather than created.
            PendingIntent.getBroadcast(
                GC.app, 0, intent(id),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
            )?.also { am.cancel(it); it.cancel() }
            // A stale one might still be on screen too; clear it.
            nm.cancel(id.hashCode())
        }
        // Writes the registry back without the cancelled ids.
        GC.prefs.edit().putStringSet(scheduledKey, set.filterNot { it in victims.toSet() }.toSet()).apply()
    }

    /** Tap → route through BusinessRouter. */
    fun handleTap(intent: Intent): Boolean {
        // Returns false for intents that are not reminder taps, which leaves them for the caller.
        if (intent.action != "com.lanreren.goldclock.OPEN_REMINDER") return false
        val id = intent.getStringExtra("id") ?: return false
        return BusinessRouter.handle(
            id,
            intent.getStringExtra("businessID"),
            intent.getStringExtra("shiftID"),
            intent.getStringExtra("weekKey"),
            intent.getStringExtra("dayKey"),
        )
    }

    /** Fires the alarm → posts the notification. */
    class ReminderReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // With no id nothing is done. Otherwise the id leaves the registry before the
            // permission check, so it is dropped even when no notification can be posted.
            val id = intent.getStringExtra("id") ?: return
            // One-shot: drop it from the registry.
            val set = scheduled().also { it.remove(id) }
            GC.prefs.edit().putStringSet(scheduledKey, set).apply()

            if (!Notifier.canPost(context)) return
            // Copies all the alarm's extras onto a tap intent carrying the OPEN_REMINDER action
            // that handleTap checks for.
            val tap = Intent(context, MainActivity::class.java)
                .setAction("com.lanreren.goldclock.OPEN_REMINDER")
                .setData(android.net.Uri.parse("goldclock://reminder/$id"))
                .putExtras(intent)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            // Request code id.hashCode() together with the per-id data URI keeps each
            // notification's tap intent separate.
            val open = PendingIntent.getActivity(
                context, id.hashCode(), tap,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

            Notifier.ensureChannels(context)
            // The title and body come from the extras that schedule stored, and the notification
            // uses the shift channel.
            val n = NotificationCompat.Builder(context, "shift")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("body"))
                .setStyle(NotificationCompat.BigTextStyle().bigText(intent.getStringExtra("body")))
                // Group a business's shift alerts together.
                .setGroup(intent.getStringExtra("businessID"))
                .setAutoCancel(true)
                .setContentIntent(open)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()
            try {
                // The notification id is id.hashCode(), the same number cancel passes to
                // NotificationManagerCompat.cancel, so cancelling an alarm also clears its posted
                // notification.
                NotificationManagerCompat.from(context).notify(id.hashCode(), n)
            } catch (_: SecurityException) { /* posting not permitted */ }
        }
    }
}
