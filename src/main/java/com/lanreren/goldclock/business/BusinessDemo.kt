/*
 * Builds sample data for two businesses and loads it into the app's caches and stores: a cafe
 * owned by the local user and a restaurant owned by another account. install drives the whole
 * process. It clears BusinessCache, builds a BusinessSnapshot for each business and stores both.
 * It then seeds chat threads and leaderboard state keyed by business ID, writes wages and overtime
 * to PayrollStore, and chooses the app role and first screen. Every visible string goes through
 * pickText, so the data matches the language at the moment it is built. Member IDs such as "_dana"
 * and me are reused across shifts, sessions, chat, payroll and leaderboard, so the builders must
 * keep them in step.
 */
package com.lanreren.goldclock.business

import com.lanreren.goldclock.business.model.AppRole
import com.lanreren.goldclock.business.model.Assignment
import com.lanreren.goldclock.business.model.AssignmentSource
import com.lanreren.goldclock.business.model.Availability
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.BusinessMember
import com.lanreren.goldclock.business.model.ChatInboxRow
import com.lanreren.goldclock.business.model.ChatMessage
import com.lanreren.goldclock.business.model.ChatPeer
import com.lanreren.goldclock.business.model.ChatReport
import com.lanreren.goldclock.business.model.GeofenceMode
import com.lanreren.goldclock.business.model.Invite
import com.lanreren.goldclock.business.model.JoinRequest
import com.lanreren.goldclock.business.model.JoinStatus
import com.lanreren.goldclock.business.model.LeaderboardRow
import com.lanreren.goldclock.business.model.LocalChatMessage
import com.lanreren.goldclock.business.model.MemberPrefs
import com.lanreren.goldclock.business.model.MemberStatus
import com.lanreren.goldclock.business.model.OpeningHours
import com.lanreren.goldclock.business.model.PayrollSettings
import com.lanreren.goldclock.business.model.RequestType
import com.lanreren.goldclock.business.model.RoleRequirement
import com.lanreren.goldclock.business.model.Schedule
import com.lanreren.goldclock.business.model.ScheduleStatus
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftRequest
import com.lanreren.goldclock.business.model.ShiftSetupPlan
import com.lanreren.goldclock.business.model.ShiftStatus
import com.lanreren.goldclock.business.model.ShiftTemplate
import com.lanreren.goldclock.business.model.StaffLevel
import com.lanreren.goldclock.business.model.WorkSession
import com.lanreren.goldclock.business.model.WorkStatus
import com.lanreren.goldclock.business.service.AppRoleStore
import com.lanreren.goldclock.business.service.BusinessCache
import com.lanreren.goldclock.business.service.BusinessRouter
import com.lanreren.goldclock.business.service.BusinessSnapshot
import com.lanreren.goldclock.business.service.ChatStore
import com.lanreren.goldclock.business.service.ChatThread
import com.lanreren.goldclock.business.service.LeaderboardState
import com.lanreren.goldclock.business.service.LeaderboardStore
import com.lanreren.goldclock.business.service.PayrollStore
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

object BusinessDemo {
    private const val key = "gc.demo"

    /**
     * isOn and install both key off this value; when it is null, install returns before touching
     * any store.
     */
    val scenario: String? get() = null

    /**
     * The literal recordName strings in makeCafe and makeRestaurant repeat these two values, so
     * changing one means changing the other to keep routing and lookups pointing at the seeded
     * businesses.
     */
    const val restaurantID = "biz_DEMO-REST"
    const val cafeID = "biz_DEMO-CAFE"
    /**
     * User record ID that stands for the local user in every seeded record: owner and manager of
     * the cafe, plain member of the restaurant. The literal "_demome" in makeRestaurant and
     * seedLeaderboard must stay equal to it.
     */
    const val me = "_demome"
    /**
     * Owner and creator of the restaurant, so the local user sees that business from a non-owner
     * position.
     */
    const val otherOwner = "_demoowner2"

    /**
     * A getter rather than a stored value, so each pickText call reads the language in effect at
     * that moment.
     */
    private val en get() = LocalUser.isEnglish

    fun isOn(): Boolean = scenario != null

    /**
     * Order matters here. The cache is emptied first so no earlier businesses survive. Both
     * snapshots are stored before chat and leaderboard seeding, which only need the Business
     * objects. Role and navigation are set last. Any scenario other than "manager" gets the
     * EMPLOYEE role. "employee" also queues navigation to the restaurant's schedule.
     */
    fun install() {
        val ps = scenario ?: return
        // Marks the "gc.featureUsed" preference as true before any data is written.
        GC.prefs.edit().putBoolean("gc.featureUsed", true).apply()
        BusinessCache.removeAll()

        // Only the cafe's Business is kept separately; the restaurant's Business is read back from
        // restData.business, which still holds the Business the snapshot was created with.
        val (cafe, cafeData) = makeCafe()
        val (_, restData) = makeRestaurant()
        BusinessCache.set(cafeData)
        BusinessCache.set(restData)
        seedChat(cafe, restData.business)
        seedLeaderboard(cafe, restData.business)

        // Wages are set per user with a day key. "_yossi" gets two entries: 45.0 from
        // "0000-01-01", and 48.0 from the day key of ten days ago (10 × 86 400 = 864 000 s),
        // giving the payroll data a rate change inside recent history.
        PayrollStore.update(cafe.id) { p ->
            p.setWage(42.0, "_dana", "0000-01-01")
            p.setWage(55.0, "_maya", "0000-01-01")
            p.setWage(45.0, "_yossi", "0000-01-01")
            p.setWage(48.0, "_yossi", PayrollSettings.dayKey(Instant.now().minusSeconds(10L * 86_400L)))
            // Only the isOn flag of the existing overtime settings changes; its other fields are
            // kept by copy.
            p.overtime = p.overtime.copy(isOn = true)
        }

        when (ps) {
            "manager" -> {
                // The owner role is paired with selecting the cafe, which is the business whose
                // owner is me.
                AppRoleStore.shared.setRole(AppRole.OWNER)
                AppRoleStore.shared.select(cafe.id)
            }
            else -> AppRoleStore.shared.setRole(AppRole.EMPLOYEE)
        }
        // Only "employee" gets a pending route; it opens the restaurant schedule with no second
        // argument.
        if (ps == "employee") {
            BusinessRouter.pending.value = BusinessRouter.Destination.Schedule(restaurantID, null)
        }
    }

    /**
     * Every member is created APPROVED with maxWeeklyHours 0.0. joinedAt and statusChangedAt are
     * both set `joined` days back. With the default of 20 that is 20 × 86 400 = 1 728 000 s. The
     * business owner is recorded as creator and last modifier.
     */
    private fun member(
        b: Business, user: String, name: String, roles: List<String>,
        isManager: Boolean = false, isDouble: Boolean = false,
        level: StaffLevel = StaffLevel.STAFF, joined: Long = 20L,
    ): BusinessMember = BusinessMember(
        businessID = b.id, businessName = b.name, userRecordID = user, displayName = name,
        assignedRoles = roles, status = MemberStatus.APPROVED, isManager = isManager,
        maxWeeklyHours = 0.0,
        joinedAt = Instant.now().minusSeconds(joined * 86_400L),
        statusChangedAt = Instant.now().minusSeconds(joined * 86_400L),
        creatorUserRecordName = b.ownerUserRecordName, lastModifiedUserRecordName = b.ownerUserRecordName,
        modificationDate = Instant.now(), doubleShifts = isDouble, levelValue = level.raw,
    )

    /**
     * Builds one shift on day dayOffset of the schedule's week. Times run from startH:00 to
     * endH:00, with a 30-minute break. Each pair in reqs is (role, count). Each pair in assigned
     * is (user, role).
     */
    private fun shift(
        b: Business, sch: Schedule, dayOffset: Int, startH: Int, endH: Int,
        reqs: List<Pair<String, Int>>, assigned: List<Pair<String, String>>,
        status: ShiftStatus = ShiftStatus.PUBLISHED, note: String = "", label: String = "",
    ): Shift {
        // The day is counted from sch.weekStart, not from today, so offset 0 is the first day of
        // the schedule's week.
        val day = b.calendar.addingDays(dayOffset, sch.weekStart)
        // Hours become minutes of the day, e.g. 15 → 900, and are resolved against the day key.
        // The `!!` throws if interval returns null for these values.
        val (s, e) = b.calendar.interval(b.calendar.dayKey(day), startH * 60, endH * 60)!!
        var sh = Shift.new(
            business = b, schedule = sch, startTime = s, endTime = e,
            breakMinutes = 30, note = note, label = label,
            requirements = reqs.map { RoleRequirement(it.first, it.second) },
        )
        // Shift.new does not receive creator, assignments or status, so they are applied
        // afterwards by copy, along with a fresh modificationDate.
        sh = sh.copy(
            creatorUserRecordName = b.ownerUserRecordName,
            assignments = assigned.map {
                // Every seeded assignment is marked as a self claim, whoever the user is.
                Assignment(
                    userID = it.first, role = it.second,
                    by = AssignmentSource.SELF_CLAIM,
                )
            },
            status = status,
            modificationDate = Instant.now(),
        )
        return sh
    }

    // ─── Israeli cafe, owned by the demo user ──────
    private fun makeCafe(): Pair<Business, BusinessSnapshot> {
        // Role names are computed once and reused as keys in the plan headcounts, shift
        // requirements, assignments, member roles and the template. Recomputing them after a
        // language change would produce keys that no longer match.
        val shiftLead = pickText("אחמ״ש", "Shift lead")
        val barista = pickText("בריסטה", "Barista")
        val server = pickText("מלצר/ית", "Server")
        val cook = pickText("טבח/ית", "Cook")
        val roles = listOf(shiftLead, barista, server, cook)

        // Business.new supplies the base record; the copy then sets the cafe's fixed record name,
        // coordinates, location label and WARN geofence mode.
        var cafe = Business.new(
            name = pickText("קפה נועה", "Noa's Cafe"),
            category = pickText("בית קפה", "Cafe"), city = pickText("תל אביב", "Tel Aviv"),
            roles = roles, ownerUserRecordName = me, timeZoneID = "Asia/Jerusalem",
        ).copy(
            recordName = "biz_DEMO-CAFE",
            latitude = 32.0809, longitude = 34.7806,
            locationName = pickText("דיזנגוף 100", "100 Dizengoff St"),
            geofenceMode = GeofenceMode.WARN,
            creatorUserRecordName = me, createdAt = Instant.now(),
        )
        // Seven days open from 420 to 1380 minutes (07:00–23:00). The plan then closes the
        // calendar's Saturday index and is set to two shifts a day. Headcount rows are given in
        // shift order. Row one asks for lead 1, barista 2, cook 1; row two asks for barista 1,
        // server 2.
        val openH = List(7) { OpeningHours(isOpen = true, open = 7 * 60, close = 23 * 60) }
        val setup = ShiftSetupPlan(roles = roles, days = openH)
        setup.closeSaturday(cafe.calendar.saturdayIndex)
        setup.setShiftCount(2)
        setup.headcounts = mutableListOf(
            mapOf(shiftLead to 1, barista to 2, server to 0, cook to 1),
            mapOf(shiftLead to 0, barista to 1, server to 2, cook to 0),
        )
        // The plan is stored only as JSON on the business, so it must be fully configured before
        // this copy.
        cafe = cafe.copy(shiftPlanJSON = setup.toJson())

        // This week's schedule, published, with a note for the team
        var sch = Schedule.new(cafe, Instant.now())
        // The 48-hour-ago constraintsDeadline set here (172 800 s) is overwritten by the next
        // copy.
        sch = sch.copy(
            publishCount = 1,
            constraintsDeadline = Instant.now().minusSeconds(48 * 3600),
            note = pickText(
                "שבוע חג — בבקשה להירשם עד חמישי",
                "Holiday week — please sign up by Thursday",
            ),
            lastModifiedUserRecordName = me, status = ScheduleStatus.PUBLISHED,
        )
        // The constraints deadline is set four days after weekStart.
        sch = sch.copy(constraintsDeadline = cafe.calendar.addingDays(4, sch.weekStart))

        // The local user is the cafe's manager and holds all four roles. The display name falls
        // back to a localized default when LocalUser.displayName is empty.
        val member1 = member(cafe, me, LocalUser.displayName.ifEmpty { pickText("ישראל", "Israel") }, roles, isManager = true)
        // "_dana" is the only cafe member with doubleShifts on; the others keep the default false.
        val member2 = member(cafe, "_dana", pickText("דנה כהן", "Dana Cohen"), listOf(barista, server), isDouble = true, level = StaffLevel.SENIOR, joined = 400)
        val member3 = member(cafe, "_yossi", pickText("יוסי לוי", "Yossi Levi"), listOf(cook), joined = 150)
        val member4 = member(cafe, "_maya", pickText("מאיה אברהם", "Maya Abraham"), listOf(shiftLead, server), level = StaffLevel.LEAD, joined = 900)
        // Joined 12 days ago, the most recent cafe member.
        val member5 = member(cafe, "_omer", pickText("עומר חדד", "Omer Hadad"), listOf(barista), level = StaffLevel.TRAINEE, joined = 12)

        // A pending request from "_noam", dated one day ago (86 400 s). Its inviteCode matches the
        // Invite built below.
        val join = JoinRequest(
            businessID = cafe.id, userRecordID = "_noam",
            displayName = pickText("נועם ביטון", "Noam Biton"), phone = "052-7654321",
            requestedRoles = listOf(server, barista), status = JoinStatus.PENDING,
            inviteCode = "482913",
            requestedAt = Instant.now().minusSeconds(86_400),
            creatorUserRecordName = "_noam", modificationDate = Instant.now(), lastModifiedUserRecordName = "_noam",
            updatedAt = Instant.now(),
        )

        // Shifts are appended morning then evening for days 0–5. Day d's morning shift sits at
        // index 2d and its evening shift at 2d+1. Index order matters for the fixed positions used
        // later.
        val shifts = mutableListOf<Shift>()
        for (d in 0..5) {
            // Morning 07:00–15:00. Even days assign lead, barista and cook. Odd days assign only
            // lead and one barista, leaving a barista and the cook open.
            shifts += shift(cafe, sch, d, 7, 15,
                listOf(shiftLead to 1, barista to 2, cook to 1),
                if (d % 2 == 0) listOf("_maya" to shiftLead, "_dana" to barista, "_yossi" to cook)
                else listOf("_maya" to shiftLead, "_omer" to barista))
            // Evening 15:00–23:00. Day 5's evening stays DRAFT, day 3's carries a note, and only
            // day 1's has two assignees.
            shifts += shift(cafe, sch, d, 15, 23,
                listOf(barista to 1, server to 2),
                if (d == 1) listOf("_omer" to barista, "_dana" to server)
                else listOf("_dana" to server),
                status = if (d == 5) ShiftStatus.DRAFT else ShiftStatus.PUBLISHED,
                note = if (d == 3) pickText("ערב טעימות — להגיע 10 דק׳ לפני", "Tasting night — arrive 10 min early") else "")
        }
        // Index 3 is day 1's evening shift, the one with both "_omer" and "_dana" assigned; it is
        // replaced with a CANCELLED copy.
        shifts[3] = shifts[3].copy(status = ShiftStatus.CANCELLED)
        // Appended last at index 12, on day 6, starting at 20:00 with an end hour of 0. That
        // brings the total to 13 shifts.
        shifts += shift(cafe, sch, 6, 20, 0,
            listOf(barista to 1, server to 2), listOf("_dana" to server),
            label = pickText("מוצאי שבת", "Saturday night"))
        // The schedule lists every shift ID, including the cancelled and draft ones. It must be
        // set before the schedule is upserted below.
        sch = sch.copy(shiftIDs = shifts.map { it.id })

        // upsert returns a new snapshot, so each result is reassigned. The schedule goes in before
        // its shifts.
        var snap = BusinessSnapshot(business = cafe, members = listOf(member1, member2, member3, member4, member5), joins = listOf(join))
        snap = snap.upsert(sch)
        shifts.forEach { snap = snap.upsert(it) }

        // shifts[2] is day 1's morning shift.
        val dropRequest = ShiftRequest.new(
            type = RequestType.DROP, business = cafe, shift = shifts[2],
            role = barista, requesterUserID = "_dana",
            requesterName = pickText("דנה כהן", "Dana Cohen"),
        ).copy(targetUserID = "_dana")
        // Index 4 is day 2's morning shift, where "_maya" holds the lead role. This request swaps
        // that lead slot toward "_dana".
        val swapRequest = ShiftRequest.new(
            type = RequestType.SWAP, business = cafe, shift = shifts[4],
            role = shiftLead, requesterUserID = "_maya",
            requesterName = pickText("מאיה אברהם", "Maya Abraham"),
            targetUserID = "_dana",
            targetName = pickText("דנה כהן", "Dana Cohen"),
        ).copy(targetUserID = "_dana")

        // Both availability entries belong to the schedule's weekKey. "_dana" blocks the day key
        // two days after weekStart. "_yossi" prefers the first day and caps at 4 shifts.
        val slotDana = Availability.new(
            business = cafe, weekKey = sch.weekKey,
            userRecordID = "_dana", displayName = pickText("דנה כהן", "Dana Cohen"),
        ).copy(
            note = pickText("מבחן ביום שלישי", "Exam on Tuesday"),
            unavailableDayKeys = listOf(cafe.calendar.dayKey(cafe.calendar.addingDays(2, sch.weekStart))),
        )
        val slotYossi = Availability.new(
            business = cafe, weekKey = sch.weekKey,
            userRecordID = "_yossi", displayName = pickText("יוסי לוי", "Yossi Levi"),
        ).copy(
            preferredDayKeys = listOf(cafe.calendar.dayKey(sch.weekStart)),
            maxShiftsWanted = 4,
        )

        // 420 to 900 minutes (07:00–15:00). It matches the morning shift's hours and its lead and
        // barista counts but carries no cook requirement.
        val template = ShiftTemplate.new(
            business = cafe, name = pickText("בוקר", "Morning"),
            startMinuteOfDay = 7 * 60, endMinuteOfDay = 15 * 60,
            requirements = listOf(RoleRequirement(shiftLead, 1), RoleRequirement(barista, 2)),
        )
        // Same code as the join request. It expires 21 days out (1 814 400 s) and is not revoked.
        val invite = Invite(
            code = "482913", businessID = cafe.id, businessName = cafe.name,
            category = cafe.category,
            expiresAt = Instant.now().plusSeconds(21 * 86_400),
            isRevoked = false, createdAt = Instant.now(), creatorUserRecordName = me,
        )

        // Records this week as loaded at the current millisecond, alongside any weeks already in
        // loadedWeeks, and stamps lastRefreshed with the same clock.
        snap = snap.copy(
            requests = listOf(dropRequest, swapRequest),
            availability = listOf(slotDana, slotYossi),
            templates = listOf(template),
            invite = invite,
            loadedWeeks = snap.loadedWeeks + (sch.weekKey to System.currentTimeMillis()),
            lastRefreshed = System.currentTimeMillis(),
        )

        // ─── Time clock — who's working right now + recent history this month ──────
        val now = Instant.now()
        // Picks the first seeded shift that starts today, which is the morning one when both
        // exist. It is null when none falls on today, and the two live sessions then carry no
        // plannedShiftID.
        val todayShift = shifts.firstOrNull { cafe.calendar.isSameDay(it.startTime, now) }
        val logs = mutableListOf<WorkSession>()
        // Maya clocked in 11 520 s (3 h 12 min) ago and her segment began 3600 s ago. The secs
        // argument, 7920 here, is stored as workedSeconds.
        logs += makeCafeSession(
            cafe, now, "_maya", pickText("מאיה אברהם", "Maya Abraham"),
            now.minusSeconds(11_520), null, 7_920, WorkStatus.WORKING,
            now.minusSeconds(3600), shiftId = todayShift?.id,
        )
        // "_dana" clocked in 5 h ago (18 000 s) and is PAUSED with 16 200 s (4 h 30 min) worked.
        // No pausedAt is passed, so segmentStart stays null.
        logs += makeCafeSession(
            cafe, now, "_dana", pickText("דנה כהן", "Dana Cohen"),
            now.minusSeconds(5 * 3600), null, 16_200, WorkStatus.PAUSED,
            shiftId = todayShift?.id,
        )
        // History is bounded by the start of the current month. d begins at the start of
        // yesterday, so on the first day of a month the loop body never runs.
        val cStart = cafe.calendar.monthInterval(now).start
        var d = cafe.calendar.addingDays(-1, cafe.calendar.startOfDay(now))
        var i = 0
        // Walks back one day per pass, stopping at the month start or after 14 days, whichever
        // comes first. i counts the passes from 0.
        while (!d.isBefore(cStart) && i < 14) {
            val dk = cafe.calendar.dayKey(d)
            // Start and end minutes vary with i. For i = 0 the window is 417 to 904 (06:57–15:04),
            // and secs = 487 × 60 − 1800 = 27 420, a 30-minute break deducted. For i = 3 the
            // window is 420 to 905. When interval returns null the day is skipped.
            cafe.calendar.interval(dk, 417 + i % 5, 904 + (i * 7) % 20)?.let { iv ->
                val secs = (iv.second.epochSecond - iv.first.epochSecond - 1800).toInt()
                // On pass 2 the session is flagged edited and its displayed start moves 1200 s (20
                // min) later. originalStart keeps the raw clock-in.
                logs += makeCafeSession(
                    cafe, now, "_dana", pickText("דנה כהן", "Dana Cohen"),
                    iv.first, iv.second, secs, WorkStatus.DONE, adjusted = i == 2,
                    edit = if (i == 2) (iv.first.plusSeconds(1200) to iv.second) else null,
                )
            }
            // "_maya" works on even passes, from 900 to 1390 minutes (15:00–23:10). workedSeconds
            // is the full span, 490 × 60 = 29 400, with no break deducted. The session from pass 4
            // is REMOVED.
            if (i % 2 == 0) {
                cafe.calendar.interval(dk, 15 * 60, 23 * 60 + 10)?.let { iv ->
                    logs += makeCafeSession(
                        cafe, now, "_maya", pickText("מאיה אברהם", "Maya Abraham"),
                        iv.first, iv.second,
                        (iv.second.epochSecond - iv.first.epochSecond).toInt(),
                        if (i == 4) WorkStatus.REMOVED else WorkStatus.DONE,
                    )
                }
            }
            // "_yossi" works when i % 3 == 1, i.e. passes 1, 4, 7, 10 and 13. The window is 420 to
            // 885 minutes, 465 × 60 = 27 900 s.
            if (i % 3 == 1) {
                cafe.calendar.interval(dk, 7 * 60, 14 * 60 + 45)?.let { iv ->
                    logs += makeCafeSession(
                        cafe, now, "_yossi", pickText("יוסי לוי", "Yossi Levi"),
                        iv.first, iv.second,
                        (iv.second.epochSecond - iv.first.epochSecond).toInt(),
                        WorkStatus.DONE,
                    )
                }
            }
            d = cafe.calendar.addingDays(-1, d)
            i++
        }
        // Sessions are added only after the loop, so the snapshot already holds members and shifts
        // when they arrive.
        for (s in logs) snap = snap.upsert(s)

        return cafe to snap
    }

    /**
     * clockIn and clockOut always go to originalStart and originalEnd. startTime and endTime take
     * the edit pair when one is given. An edit whose second value is null still ends at clockOut,
     * via the elvis fallback. pausedAt becomes segmentStart, and each session gets a new
     * "work_"-prefixed random ID.
     */
    private fun makeCafeSession(
        b: Business, now: Instant, u: String, name: String,
        clockIn: Instant, clockOut: Instant?, secs: Int, status: WorkStatus,
        pausedAt: Instant? = null, shiftId: String? = null,
        adjusted: Boolean = false, edit: Pair<Instant, Instant?>? = null,
    ): WorkSession {
        val id = "work_${UUID.randomUUID()}"
        return WorkSession(
            recordName = id, businessID = b.id, userRecordID = u, displayName = name,
            originalStart = clockIn, originalEnd = clockOut, workedSeconds = secs, status = status,
            segmentStart = pausedAt, plannedShiftID = shiftId,
            startTime = edit?.first ?: clockIn, endTime = edit?.second ?: clockOut,
            edited = adjusted,
            lastModifiedUserRecordName = u,
            creatorUserRecordName = u, modificationDate = now,
        )
    }

    /**
     * Builds the restaurant owned by otherOwner, with me as a plain member. No location, plan,
     * availability or templates are seeded for it.
     */
    private fun makeRestaurant(): Pair<Business, BusinessSnapshot> {
        val server = pickText("מלצר/ית", "Server")
        val bartender = pickText("ברמן/ית", "Bartender")
        val cook = pickText("טבח/ית", "Cook")
        val roles = listOf(server, bartender, cook)

        val restaurant = Business.new(
            name = pickText("מסעדת הים", "Seaside Grill"),
            category = pickText("מסעדה", "Restaurant"), city = pickText("חיפה", "Haifa"),
            roles = roles, ownerUserRecordName = otherOwner, timeZoneID = "Asia/Jerusalem",
        ).copy(
            recordName = "biz_DEMO-REST",
            creatorUserRecordName = otherOwner, createdAt = Instant.now(),
        )
        var sch = Schedule.new(restaurant, Instant.now())
        // Published, with publishCount 2. Unlike the cafe, it sets no constraints deadline or
        // note.
        sch = sch.copy(publishCount = 2, lastModifiedUserRecordName = otherOwner, status = ScheduleStatus.PUBLISHED)

        val ownerName = LocalUser.displayName.ifEmpty { pickText("ישראל", "Israel") }
        // Here the local user is not a manager. The user holds server and bartender roles with
        // doubleShifts on.
        val member1 = member(restaurant, me, ownerName, listOf(server, bartender), isDouble = true)
        val member2 = member(restaurant, "_rona", pickText("רונה שמש", "Rona Shemesh"), listOf(server))
        val member3 = member(restaurant, "_avi", pickText("אבי גולן", "Avi Golan"), listOf(bartender, cook))
        val member4 = member(restaurant, "_tal", pickText("טל מזרחי", "Tal Mizrahi"), listOf(server))
        // A PENDING request from me, dated 30 days ago (2 592 000 s), with the same invite code
        // string as the cafe's invite.
        val join = JoinRequest(
            businessID = restaurant.id, userRecordID = me, displayName = ownerName,
            phone = "", requestedRoles = listOf(server, bartender), status = JoinStatus.PENDING,
            inviteCode = "482913", requestedAt = Instant.now().minusSeconds(30 * 86_400),
            creatorUserRecordName = me, modificationDate = Instant.now(), lastModifiedUserRecordName = me,
            updatedAt = Instant.now(),
        )

        val shifts = mutableListOf<Shift>()
        // Shift contents depend on each day's position relative to today. Offset = d − todayIndex,
        // so negative offsets are past days of the week.
        val todayIndex = restaurant.calendar.weekdayIndex(Instant.now())
        for (d in 0..6) {
            val offset = d - todayIndex
            val openDone = mutableListOf("_avi" to cook)
            var peakDone = mutableListOf("_rona" to server)
            // Example with todayIndex 3. Day 2 has offset −1: the opening shift holds "_avi",
            // "_rona" and "_tal", and the peak shift adds me, "_tal" and "_avi" as bartender.
            // Earlier past days add only "_tal" to the peak.
            if (offset < 0) {
                openDone += listOf("_rona" to server, "_tal" to server)
                peakDone += when (offset) {
                    -1 -> listOf("_demome" to server, "_tal" to server, "_avi" to bartender)
                    else -> listOf("_tal" to server)
                }
            } else if (offset == 0) {
                openDone += listOf("_rona" to server)
                peakDone += listOf("_demome" to server, "_avi" to bartender)
            } else if (offset == 1) {
                openDone += listOf("_rona" to server, "_tal" to server)
                peakDone = mutableListOf("_avi" to bartender)
            } else if (offset == 3) {
                openDone += listOf("_demome" to server)
                peakDone += listOf("_demome" to server, "_tal" to server, "_avi" to bartender)
            }
            // Per day: opening 10:00–16:00, then peak 16:00–23:00, then a 07:00–10:00 prep shift
            // on odd d. The prep shift has a cook requirement and no assignees.
            shifts += shift(restaurant, sch, d, 10, 16,
                listOf(server to 2, cook to 1), openDone)
            shifts += shift(restaurant, sch, d, 16, 23,
                listOf(server to 3, bartender to 1, cook to 1), peakDone,
                note = if (offset == 2) pickText("אירוע סגור — 40 סועדים", "Private event — 40 covers") else "")
            if (d % 2 == 1) {
                shifts += shift(restaurant, sch, d, 7, 10,
                    listOf(cook to 1), emptyList(),
                    label = pickText("הכנות", "Prep"))
            }
        }
        // Appended after the loop, so it comes last in the list. It duplicates the cafe's
        // Saturday-night pattern with a single server assigned.
        shifts += shift(restaurant, sch, 6, 20, 0,
            listOf(server to 2, bartender to 1), listOf("_tal" to server),
            label = pickText("מוצאי שבת", "Saturday night"))
        // As with the cafe, every shift ID is set on the schedule before the schedule is upserted.
        sch = sch.copy(shiftIDs = shifts.map { it.id })

        var snap = BusinessSnapshot(business = restaurant, members = listOf(member1, member2, member3, member4), joins = listOf(join))
        snap = snap.upsert(sch)
        shifts.forEach { snap = snap.upsert(it) }

        // Uses the first shift in list order that has "_rona" assigned, falling back to shifts[0]
        // when none matches. The target is me.
        val request = ShiftRequest.new(
            type = RequestType.SWAP, business = restaurant,
            shift = shifts.firstOrNull { it.isAssigned("_rona") } ?: shifts[0],
            role = server, requesterUserID = "_rona",
            requesterName = pickText("רונה שמש", "Rona Shemesh"),
            targetUserID = me, targetName = pickText("אני", "Me"),
        ).copy(targetUserID = me)

        // Marks this week as loaded and stamps the refresh time, as the cafe does.
        snap = snap.copy(
            requests = listOf(request),
            loadedWeeks = snap.loadedWeeks + (sch.weekKey to System.currentTimeMillis()),
            lastRefreshed = System.currentTimeMillis(),
        )
        return restaurant to snap
    }

    // ─── Chat previews ────────────────────────────────────────────────────────

    private fun seedChat(cafe: Business, rest: Business) {
        // One captured now keeps all relative message times consistent with each other.
        val now = Instant.now()
        // Times for yesterday's messages use the device zone, not the business zone, so they
        // follow the phone's clock.
        val zone = ZoneId.systemDefault()
        val yesterday = LocalDate.now(zone).minusDays(1)
        // Builds an Instant for h:m yesterday in that zone; e.g. at(21, 40) is 21:40 yesterday.
        fun at(h: Int, m: Int): Instant =
            yesterday.atTime(h, m).atZone(zone).toInstant()
        // Minutes back from now; e.g. ago(42) is 2520 s earlier.
        fun ago(min: Long): Instant = now.minusSeconds(min * 60)

        val ownerName = LocalUser.displayName.ifEmpty { pickText("ישראל", "Israel") }
        // Message IDs are shared across both businesses and assigned in call order, starting at
        // 501 because seq is incremented before use.
        var seq = 500L
        // Builds one message. A null recipient means a team message.
        fun msg(
            biz: Business, from: String, name: String, body: String, at: Instant,
            recipient: String? = null, read: Boolean = true,
        ): ChatMessage {
            // Incrementing here ties IDs to construction order. The cafe team messages get
            // 501–509, so the ninth one, from "_omer", is 509, the messageID used in chatReports.
            seq += 1
            // Messages from me take ownerName regardless of the name argument.
            val mine = from == me
            // Deletable when the sender is me, or when the message is a read team message. A
            // direct message from someone else, or an unread one, is not deletable.
            return ChatMessage(
                id = seq, businessID = biz.id, senderID = from,
                senderName = if (mine) ownerName else name,
                recipientID = recipient, body = body, createdAt = at,
                isMine = mine,
                canDelete = mine || (read && recipient == null),
            )
        }

        // ── Cafe ──
        val maya = pickText("מאיה אברהם", "Maya Abraham")
        val dana = pickText("דנה כהן", "Dana Cohen")
        val yossi = pickText("יוסי לוי", "Yossi Levi")
        val omer = pickText("עומר חדד", "Omer Hadad")
        // Listed oldest first: three messages yesterday at 21:40–22:05, then 190 down to 42
        // minutes ago. seedChatRow takes the last element as the preview, so the list must stay in
        // time order.
        val cafeTeamMsgs: List<ChatMessage> = listOf(
            msg(cafe, "_maya", maya,
                pickText("מי יכול/ה להחליף אותי מחר בבוקר? יש לי תור לרופא 🙏",
                         "Can anyone cover me tomorrow morning? I have a doctor's appointment 🙏"),
                at = at(21, 40), read = true),
            msg(cafe, "_dana", dana,
                pickText("אני יכולה, אבל רק עד 13:00", "I can, but only until 13:00"),
                at = at(21, 52), read = true),
            msg(cafe, me, ownerName,
                pickText("תודה דנה! מאיה, תשלחי בקשת החלפה באפליקציה ואני מאשר.",
                         "Thanks Dana! Maya, send a swap request in the app and I'll approve it."),
                at = at(22, 5)),
            msg(cafe, "_yossi", yossi,
                pickText("בוקר טוב. המשלוח של הירקות הגיע, שמתי הכול במקרר האחורי.",
                         "Morning. The vegetable delivery arrived, I put it all in the back fridge."),
                at = ago(190), read = true),
            msg(cafe, "_omer", omer,
                pickText("מישהו יודע איפה המפתח של המחסן?", "Does anyone know where the storeroom key is?"),
                at = ago(176), read = true),
            msg(cafe, "_maya", maya,
                pickText("בקופסה ליד הקופה", "In the box next to the till"),
                at = ago(174), read = true),
            msg(cafe, me, ownerName,
                pickText("תזכורת: ערב הטעימות ביום רביעי. להגיע 10 דקות לפני, ומי שלא יכול — להודיע עד מחר 🙂",
                         "Reminder: tasting night is on Wednesday. Arrive 10 minutes early, and if you can't make it let me know by tomorrow 🙂"),
                at = ago(95), read = true),
            msg(cafe, "_dana", dana,
                pickText("מגיעה!", "I'll be there!"),
                at = ago(80), read = true),
            msg(cafe, "_omer", omer,
                pickText("גם אני. אפשר להביא חבר?", "Me too. Can I bring a friend?"),
                at = ago(42), read = true),
        )

        // A single incoming direct message to me, 30 minutes ago, with ID 510.
        val danaThread = listOf(
            msg(cafe, "_dana", dana,
                pickText("היי, אפשר לקבל את יום חמישי הבא חופש? יש לי חתונה של אחותי",
                         "Hi, could I have next Thursday off? My sister's wedding."),
                at = ago(30), recipient = me, read = true),
        )
        // IDs 511–513, all yesterday afternoon. The first has read left at its default true and no
        // recipient change, while the other two set read explicitly.
        val yossiThread = listOf(
            msg(cafe, me, ownerName,
                pickText("יוסי, תוכל להגיע חצי שעה מוקדם ביום ראשון?",
                         "Yossi, could you come in half an hour early on Sunday?"),
                at = at(16, 20), recipient = "_yossi"),
            msg(cafe, "_yossi", yossi,
                pickText("בטח, אין בעיה", "Sure, no problem"),
                at = at(16, 31), recipient = me, read = true),
            msg(cafe, me, ownerName, pickText("תודה!", "Thanks!"),
                at = at(16, 33), recipient = "_yossi", read = true),
        )
        // One timestamp is shared by every thread's loadedAt, in both businesses.
        val millis = System.currentTimeMillis()

        // Inbox rows and threads must describe the same peers: a null peerID row pairs with
        // ChatPeer.Team, and each user ID row pairs with ChatPeer.direct of that ID. Unread counts
        // are given directly, not derived from message flags. Only the team thread declares
        // mayHaveOlder.
        ChatStore.seedDemo(
            business = cafe.id,
            inbox = listOf(
                seedChatRow(null, cafe.name, cafeTeamMsgs, unread = 3),
                seedChatRow("_dana", dana, danaThread, unread = 1),
                seedChatRow("_yossi", yossi, yossiThread, unread = 0),
            ),
            threads = mapOf(
                ChatPeer.Team to ChatThread(
                    messages = cafeTeamMsgs, mayHaveOlder = true, loadedAt = millis,
                ),
                ChatPeer.direct("_dana") to ChatThread(
                    messages = danaThread, loadedAt = millis,
                ),
                ChatPeer.direct("_yossi") to ChatThread(
                    messages = yossiThread, loadedAt = millis,
                ),
            ),
        )

        // ── Restaurant ──
        val rona = pickText("רונה שמש", "Rona Shemesh")
        val avi = pickText("אבי גולן", "Avi Golan")
        val tal = pickText("טל מזרחי", "Tal Mizrahi")
        // IDs 514 and 515. Both are unread, so neither is deletable, since neither sender is me.
        val restTeamMsgs: List<ChatMessage> = listOf(
            msg(rest, "_avi", avi,
                pickText("הערב אירוע סגור של 40 סועדים — מי שבמשמרת ערב, להגיע ב-15:45",
                         "Private event tonight, 40 covers — evening shift, please arrive at 15:45"),
                at = ago(300), read = false),
            msg(rest, "_tal", tal, "👍",
                at = ago(290), read = false),
        )
        // IDs 516–518. The last one, 35 minutes ago, drives the inbox preview.
        val ronaThread = listOf(
            msg(rest, "_rona", rona,
                pickText("היי, ראית שביקשתי להחליף איתך את משמרת הבוקר?",
                         "Hi, did you see I asked to swap the morning shift with you?"),
                at = at(18, 2), recipient = me, read = false),
            msg(rest, me, ownerName,
                pickText("כן, אישרתי. תודה!", "Yes, approved. Thanks!"),
                at = at(18, 10), recipient = "_rona", read = false),
            msg(rest, "_rona", rona,
                pickText("מעולה. אם תצטרך משהו בשבוע הבא — רק תגיד",
                         "Great. If you need anything next week, just say."),
                at = ago(35), recipient = me, read = false),
        )
        // A locally composed message that failed to send
        val dangling = LocalChatMessage(
            id = UUID.randomUUID().toString(),
            body = pickText("סגור, נדבר מחר במשמרת", "Done, we'll talk tomorrow on shift"),
            createdAt = ago(3),
            state = LocalChatMessage.State.FAILED,
            failure = pickText(
                "אין חיבור לאינטרנט. בדוק את החיבור ונסה שוב.",
                "No internet connection. Check the connection and try again.",
            ),
        )
        // Both rows report zero unread even though the messages are built with read = false. That
        // flag only feeds canDelete. The failed message sits in the outbox, not in messages, so
        // the inbox preview still comes from ronaThread.
        ChatStore.seedDemo(
            business = rest.id,
            inbox = listOf(
                seedChatRow(null, rest.name, restTeamMsgs, unread = 0),
                seedChatRow("_rona", rona, ronaThread, unread = 0),
            ),
            threads = mapOf(
                ChatPeer.Team to ChatThread(
                    messages = restTeamMsgs, loadedAt = millis,
                ),
                ChatPeer.direct("_rona") to ChatThread(
                    messages = ronaThread, outbox = listOf(dangling),
                    loadedAt = millis,
                ),
            ),
        )
    }

    /**
     * Builds an inbox row from the last message of the list. An empty list makes last() throw
     * NoSuchElementException. The preview is cut to the first 80 characters.
     */
    private fun seedChatRow(
        peerID: String?, peerName: String,
        messages: List<ChatMessage>, unread: Int,
    ): ChatInboxRow {
        val last = messages.last()
        return ChatInboxRow(
            peerID = peerID, title = peerName,
            lastMessageID = last.id, lastSenderID = last.senderID,
            lastPreview = last.body.take(80), lastAt = last.createdAt,
            unread = unread,
        )
    }

    /** Two sample chat reports for the demo. */
    fun chatReports(): List<ChatReport> {
        // install does not call this, so the reports exist only when some other caller asks for
        // them.
        val now = Instant.now()
        // Dated one hour ago. messageID 509 and its body match the ninth cafe team message, yet
        // messageExists is false.
        val open = ChatReport(
            id = 12, createdAt = now.minusSeconds(3600),
            messageID = 509, wasDirect = true, messageExists = false,
            body = pickText("גם אני. אפשר להביא חבר?", "Me too. Can I bring a friend?"),
            reason = pickText("ספאם", "Spam"),
            reporterID = "_omer", reporterName = pickText("עומר חדד", "Omer Hadad"),
            authorID = "_maya", authorName = pickText("מאיה אברהם", "Maya Abraham"),
        )
        // Dated three days ago (259 200 s). It has no authorID and an empty authorName.
        val harassment = ChatReport(
            id = 9, createdAt = now.minusSeconds(3 * 86_400),
            messageID = 311, wasDirect = false, messageExists = true,
            body = pickText(
                "אם לא תחליף איתי אני אדאג שתצטער",
                "If you don't swap with me you'll regret it",
            ),
            reason = pickText(
                "איומים או אלימות: זה כבר הפעם השנייה",
                "Threats or violence: this is the second time",
            ),
            reporterID = "_x", reporterName = pickText("נועם ביטון", "Noam Biton"),
            authorID = null, authorName = "",
        )
        // Returned newest first, ID 12 before ID 9.
        return listOf(open, harassment)
    }

    // ─── Leaderboard ──────────────────────────────────────────────────────────

    private fun seedLeaderboardSecs(hours: Double): Long = (hours * 3600).toLong()

    /**
     * The order of rest is taken as the ranking and is not sorted here, so callers pass rows
     * highest first. They become last month's winners. leader becomes the single current-month
     * row.
     */
    private fun seedLeaderboardState(
        business: Business,
        rest: List<Triple<String, String, Double>>,
        leader: Triple<String, String, Double>,
    ): LeaderboardState {
        // months.first is used as last month and months.second as the current month throughout
        // this function.
        val months = LeaderboardStore.months(business)
        // The first row's hours are the scale for every bar. With an empty rest, 1.0 is used,
        // though then there are no rows to scale.
        val best = rest.firstOrNull()?.let { it.third } ?: 1.0
        // Rank and place are both index + 1. Hours become seconds, e.g. 148.5 h → 534 600 s. Bars
        // are relative to the top row, e.g. 131.0 / 148.5 ≈ 0.882.
        val entries = rest.mapIndexed { idx, row ->
            LeaderboardRow.make(
                rank = idx + 1, place = idx + 1, userID = row.first, displayName = row.second,
                workedSeconds = seedLeaderboardSecs(row.third), bar = row.third / best,
                isMe = row.first == me,
                rankedCount = rest.size, month = months.first,
            )
        }
        // The current-month leader always gets rank 1, place 1 and a full bar. rankedCount is
        // fixed at 4 rather than taken from the list, and isMe is not set.
        val currentEntry = LeaderboardRow.make(
            rank = 1, place = 1,
            userID = leader.first, displayName = leader.second,
            workedSeconds = seedLeaderboardSecs(leader.third), bar = 1.0,
            rankedCount = 4, month = months.second,
        )
        // Preferences are seeded with the leaderboard enabled, so the seeded rows are shown rather
        // than hidden by a member setting.
        return LeaderboardState(
            prefs = MemberPrefs(leaderboardEnabled = true),
            lastMonthWinners = entries,
            rows = listOf(currentEntry),
            lastMonth = months.first, month = months.second,
            loadedAt = System.currentTimeMillis(),
        )
    }

    private fun seedLeaderboard(cafe: Business, rest: Business) {
        val ownerName = LocalUser.displayName.ifEmpty { pickText("ישראל", "Israel") }
        // In the cafe, "_dana" tops last month with 148.5 h, and "_maya" leads this month with
        // 171.0 h (615 600 s).
        LeaderboardStore.seedDemo(cafe.id, seedLeaderboardState(cafe,
            rest = listOf(
                Triple("_dana", pickText("דנה כהן", "Dana Cohen"), 148.5),
                Triple("_maya", pickText("מאיה אברהם", "Maya Abraham"), 131.0),
                Triple("_yossi", pickText("יוסי לוי", "Yossi Levi"), 96.0),
                Triple("_omer", pickText("עומר חדד", "Omer Hadad"), 41.0),
            ),
            leader = Triple("_maya", pickText("מאיה אברהם", "Maya Abraham"), 171.0)))
        // In the restaurant, me is last with 52.5 h, a bar of 52.5 / 96.5 ≈ 0.544, and is flagged
        // isMe because "_demome" equals me.
        LeaderboardStore.seedDemo(rest.id, seedLeaderboardState(rest,
            rest = listOf(
                Triple("_rona", pickText("רונה שמש", "Rona Shemesh"), 96.5),
                Triple("_avi", pickText("אבי גולן", "Avi Golan"), 88.0),
                Triple("_tal", pickText("טל מזרחי", "Tal Mizrahi"), 71.5),
                Triple("_demome", ownerName, 52.5),
            ),
            leader = Triple("_avi", pickText("אבי גולן", "Avi Golan"), 162.0)))
    }

    // ─── Language helpers ──────────────────────────────

    private fun pickText(he: String, e: String): String = if (en) e else he

    fun set(value: String) {
        // No-op.
    }
}
