/*
 * Drives the employee's business screens against a local Postgres-backed server and checks each
 * outcome by reading the server's rows directly. world() signs in as the owner, me and a
 * co-worker, approves both workers as cooks, shifts the business time zone to a morning hour, and
 * publishes two non-overlapping shifts later today. Each test then signs in through signedIn(),
 * which also loads memberships and re-points the AttendanceService hooks, so it must run before a
 * screen is shown. Tests change the server through sql() and poll value() until the screen's
 * action reaches the database.
 */
package com.lanreren.goldclock.ui.business

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.os.Looper
import android.provider.CalendarContract
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.LocalUser
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.ChatPeer
import com.lanreren.goldclock.business.model.ChatTarget
import com.lanreren.goldclock.business.model.RoleRequirement
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.StaffLevel
import com.lanreren.goldclock.business.service.AttendanceService
import com.lanreren.goldclock.business.service.BusinessClockHooks
import com.lanreren.goldclock.business.service.BusinessService
import com.lanreren.goldclock.business.service.BusinessSyncCoordinator
import com.lanreren.goldclock.business.service.RequestService
import com.lanreren.goldclock.business.service.ScheduleService
import com.lanreren.goldclock.business.service.StandInFixture
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.clock.Phase
import com.lanreren.goldclock.data.Settings
import com.lanreren.goldclock.data.Store
import com.lanreren.goldclock.data.StoredProfile
import com.lanreren.goldclock.pay.ShiftRecord
import com.lanreren.goldclock.stubs.DeviceLocation
import com.lanreren.goldclock.stubs.LocalPostgres
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The employee's home of one business, each job from its screen to the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class EmployeeHomeTest : StandInFixture() {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val compose = createComposeRule()
    /**
     * Registers ComponentActivity with the package manager when the chain is applied, before the
     * compose rule starts its activity. The lambda returns base unchanged, so the rule adds no
     * behaviour of its own.
     */
    @get:Rule val rules: TestRule = RuleChain.outerRule { base, _ ->
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        base
    }.around(compose)

    /**
     * English settings shared by most screens. Tests that need a live clock state collect it from
     * an EarningsViewModel instead.
     */
    private val en = ClockState(Settings(language = "en"))
    private lateinit var biz: Business
    private lateinit var me: String
    private lateinit var early: Shift
    private lateinit var late: Shift

    /** Owner, me and a co-worker (both cooks, doubles allowed) and two published shifts later today. */
    @Before fun world() = runBlocking {
        LocalUser.isEnglish = true
        Store(app).wipe()
        val owner = signIn("owner@example.com")
        var b = BusinessService.createBusiness("Cafe", "", "", listOf("Cook")).business
        val code = BusinessService.createInvite(b).code
        // Signing in switches the session, so each join request below is sent as the user who was
        // signed in last.
        me = signIn("me@example.com").also { BusinessService.requestJoin(BusinessService.lookupInvite(code), "Me", "") }
        signIn("mate@example.com").also { BusinessService.requestJoin(BusinessService.lookupInvite(code), "Mate", "") }
        signIn("owner@example.com")
        // The second list of loadMembers holds the pending joins. Both are approved as cooks with
        // the double-shift flag set to true, which claimAShiftAndADoubleFromTheDaySheet relies on.
        BusinessService.loadMembers(b).second.forEach { BusinessService.approve(it, b, listOf("Cook"), 0.0, true, StaffLevel.STAFF) }
        // The business clock reads morning now, so both shifts fall on today.
        val hour = ZonedDateTime.now(ZoneOffset.UTC).hour
        // The business's local hour becomes max(6, hour − 11), between 6 and 12, so a shift ending
        // eight hours from now still falls on the same local day. For example, at UTC hour 20 the
        // offset is 9 − 20 = −11 and the zone is Etc/GMT+11 (UTC−11), giving local 09:00. At UTC
        // hour 2 the offset is 4 and the zone is Etc/GMT-4, giving local 06:00.
        val offset = maxOf(6, hour - 11) - hour
        // Etc/GMT zone names carry the inverted sign, so a positive offset is written with "-".
        // The offset always stays between −11 and 6.
        sql("update businesses set time_zone = 'Etc/GMT${if (offset >= 0) "-" else "+"}${abs(offset)}' where id = '${b.id}'")
        // The business is reloaded so that biz carries the time zone just written by SQL.
        b = BusinessService.loadMyMemberships(owner).single().business
        // Truncating to the minute keeps the shift times whole minutes, so the time-range strings
        // the tests look up match what the screen shows.
        val now = Instant.now().truncatedTo(ChronoUnit.MINUTES)
        val schedule = ScheduleService.ensureSchedule(b, now)
        val cook = listOf(RoleRequirement("Cook", 1))
        // The early shift runs from one to four hours from now and the late one from five to eight
        // hours, leaving a one-hour gap. Each needs a single cook, so one claim fills it.
        early = ScheduleService.createShift(b, schedule, now.plusSeconds(3600), now.plusSeconds(4 * 3600), requirements = cook)
        late = ScheduleService.createShift(b, schedule, now.plusSeconds(5 * 3600), now.plusSeconds(8 * 3600), requirements = cook)
        ScheduleService.publishWeek(b, schedule)
        biz = b
    }

    /** The personal clock's store is left empty for the tests after these. */
    @After fun wipe() {
        // The wipe runs on its own thread while this thread keeps idling the main looper every 5
        // ms, so any work the wipe posts to the main looper can still run before the loop sees the
        // thread finish.
        val done = Thread { runBlocking { Store(app).wipe() } }.apply { start() }
        while (done.isAlive) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    }

    /** Signed in as [email], memberships loaded, and the view model as the home screen makes it. */
    private fun signedIn(email: String = "me@example.com"): EmployeeViewModel = runBlocking {
        signIn(email)
        BusinessSyncCoordinator.start()
        // As start() wires them (another test class may have pointed them elsewhere).
        AttendanceService.linkedBusiness = { shift, profile -> BusinessClockHooks.linkedBusiness(shift, profile) }
        AttendanceService.membershipFor = { id -> BusinessSyncCoordinator.membership(id) }
        BusinessSyncCoordinator.reloadMemberships()
        // refresh() is awaited here, so the model holds the schedule as it stands at this moment;
        // later server changes appear only after another refresh.
        EmployeeViewModel(biz.id).also { it.refresh() }
    }

    private fun claimAs(email: String, shift: Shift) = runBlocking {
        val m = BusinessService.loadMyMemberships(signIn(email)).single()
        ScheduleService.claim(shift, "Cook", m.business, m)
    }

    private fun show(content: @Composable () -> Unit) = compose.setContent(content)
    /** Taps the node showing [text], scrolled into view first (the test screen is small). */
    private fun tap(text: String, node: SemanticsNodeInteraction = compose.onNodeWithText(text)) {
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        // A node that is not in a scrollable container makes performScrollTo throw, and
        // runCatching swallows that so the click still happens.
        runCatching { node.performScrollTo() }
        node.performClick()
    }
    private fun until(timeoutMs: Long = 15_000, what: () -> Boolean) = compose.waitUntil(timeoutMs) { what() }

    /** One value of the stand-in's database. */
    private fun value(query: String): String? {
        // databaseUrl is private to StandInFixture, so it is read by reflection from this
        // instance.
        val url = StandInFixture::class.java.getDeclaredField("databaseUrl").apply { isAccessible = true }.get(this) as String
        // Returns the first column of the first row as a string, or null when the query yields no
        // rows.
        return LocalPostgres.connect(url).use { c ->
            c.createStatement().executeQuery(query).use { if (it.next()) it.getString(1) else null }
        }
    }

    /**
     * Counts only my assignments on the shift. count(*) always yields one row, so the !! never
     * meets null.
     */
    private fun assignments(shift: Shift) = value("select count(*) from shift_assignments where shift_id = '${shift.id}' and user_id = '$me'")!!.toInt()

    @Test fun scheduleShowsTheWeekAndMineMyShifts() {
        claimAs("me@example.com", early)
        val vm = signedIn()
        show { EmployeeHomeScreen(EarningsViewModel(app), en, biz.id) {} }
        until { compose.onAllNodesWithText("You're on the", substring = true).fetchSemanticsNodes().isNotEmpty() }
        tap("Mine")
        until { compose.onAllNodesWithText(vm.cal.timeRangeString(early.startTime, early.endTime)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun claimAShiftAndADoubleFromTheDaySheet() {
        val vm = signedIn()
        show { DayClaimSheet(vm, en, early.dayKey, {}, {}) }
        tap(vm.cal.timeRangeString(early.startTime, early.endTime))
        tap(vm.cal.timeRangeString(late.startTime, late.endTime))
        // Both slots are selected before the double is claimed. The wait holds until the server
        // has one assignment for me on each shift.
        tap("Claim the double")
        until { assignments(early) == 1 && assignments(late) == 1 }
    }

    @Test fun claimOnAFullShiftRefused() {
        val vm = signedIn()
        // The co-worker fills the early shift's single cook slot after vm has already loaded it as
        // open.
        claimAs("mate@example.com", early)
        signIn("me@example.com")
        show { DayClaimSheet(vm, en, early.dayKey, {}, {}) }
        // The sheet still shows the slot open (loaded before the co-worker took it).
        tap(vm.cal.timeRangeString(early.startTime, early.endTime))
        tap("Claim shift")
        until { vm.s.error != null }
        // The server's refusal reaches the view model as SlotFull, and nothing is written for me.
        assertEquals(BusinessError.SlotFull, vm.s.error)
        assertEquals(0, assignments(early))
    }

    @Test fun reinforcementFromTheShiftDetail() {
        claimAs("mate@example.com", early)
        runBlocking {
            signIn("owner@example.com")
            // One extra cook is required from an hour after the shift starts, on a shift the
            // co-worker has already filled. This gives me a reinforcement slot even though the
            // regular slot is taken.
            ScheduleService.setReinforcementNeed(early.startTime.plusSeconds(3600), listOf(RoleRequirement("Cook", 1)),
                ScheduleService.fetchShift(early.id, biz), biz)
        }
        val vm = signedIn()
        show { ShiftDetailSheet(vm, EarningsViewModel(app), en, early.id) {} }
        tap("Sign up as reinforcement")
        // assignments counts only my rows, so 1 means the reinforcement sign-up itself was stored.
        until { assignments(early) == 1 }
    }

    @Test fun shiftDetailStartsTheClockAndAddsToTheCalendar() {
        claimAs("me@example.com", early)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // Calendar permissions plus this provider under CalendarContract.AUTHORITY let the content
        // resolver's calendar calls land in DeviceCalendar's in-memory tables.
        Robolectric.setupContentProvider(DeviceCalendar::class.java, CalendarContract.AUTHORITY)
        val vm = signedIn()
        val earnings = EarningsViewModel(app)
        show {
            val st by earnings.state.collectAsState()
            ShiftDetailSheet(vm, earnings, st, early.id) {}
        }
        tap("Add to calendar")
        // Exactly one row in the events table means a single tap added a single event.
        until { app.contentResolver.query(CalendarContract.Events.CONTENT_URI, null, null, null, null)!!.use { it.count } == 1 }
        // Sixty minutes before the start is inside the start window.
        tap("Start the clock for this shift")
        // The wait covers the clock's start path until the personal clock reports it is running.
        until { earnings.state.value.phase == Phase.RUNNING }
        // The running session is this shift's (its upload through BusinessClockHooks is checked by the clock card test).
        assertEquals(early.id, earnings.state.value.session?.plannedShiftId)
    }

    @Test fun giveBackAndSwapFromTheShiftDetail() {
        claimAs("me@example.com", early)
        claimAs("me@example.com", late)
        val vm = signedIn()
        // A snapshot state, so assigning late.id recomposes the same sheet for the second shift
        // without calling setContent again.
        val shown = mutableStateOf(early.id)
        show { ShiftDetailSheet(vm, EarningsViewModel(app), en, shown.value) {} }
        tap("Give this shift back")
        // The second tap confirms the give-back in its dialog; the request is then stored with
        // type drop.
        tap("Give it back")
        until { value("select type from shift_requests where shift_id = '${early.id}'") == "drop" }
        shown.value = late.id
        tap("Swap with a co-worker")
        // Mate is the only other member who can take the swap, and is picked by display name.
        tap("Mate")
        tap("Send swap request")
        until { value("select type from shift_requests where shift_id = '${late.id}'") == "swap" }
    }

    @Test fun givingBackPastTheCutOffRefused() {
        claimAs("me@example.com", early)
        // The start is moved one minute into the past before signedIn loads the schedule, so the
        // view model sees a shift that has already started.
        sql("update shifts set start_time = now() - interval '1 minute' where id = '${early.id}'")
        val vm = signedIn()
        // returnShift is called directly and reports false. The error is ShiftNotOpen, and no
        // shift_requests row is written at all.
        assertFalse(runBlocking { vm.returnShift(vm.shift(early.id)!!) })
        assertEquals(BusinessError.ShiftNotOpen, vm.s.error)
        assertEquals("0", value("select count(*) from shift_requests"))
    }

    /** The co-worker claims [shift] and asks me to take it. */
    private fun swapFromMate(shift: Shift) = runBlocking {
        claimAs("mate@example.com", shift)
        val m = BusinessService.loadMyMemberships(signIn("mate@example.com")).single()
        val target = BusinessService.loadMembers(m.business).first.first { it.userRecordID == me }
        RequestService.createSwap(ScheduleService.fetchShift(shift.id, m.business), m.business, m, target, null)
    }

    @Test fun requestsAcceptAnIncomingSwapAndCancelMine() {
        swapFromMate(early)
        // Claiming the late shift and dropping it gives me an outgoing request to cancel, next to
        // the incoming swap to accept.
        claimAs("me@example.com", late)
        runBlocking {
            signIn("me@example.com")
            val mine = BusinessService.loadMyMemberships(me).single()
            RequestService.createDrop(ScheduleService.fetchShift(late.id, mine.business), mine.business, mine)
        }
        val vm = signedIn()
        show { EmployeeRequestsView(vm, en) }
        tap("Accept")
        // The second Accept is taken as the last node, the confirm button of the dialog that the
        // first tap opened.
        tap("Accept", compose.onAllNodesWithText("Accept").onLast())
        until { value("select target_accepted from shift_requests where shift_id = '${early.id}'") == "t" }
        tap("Cancel")
        tap("Cancel request")
        until { value("select status from shift_requests where shift_id = '${late.id}'") == "cancelled" }
    }

    @Test fun requestsDeclineAnIncomingSwap() {
        swapFromMate(early)
        val vm = signedIn()
        show { EmployeeRequestsView(vm, en) }
        tap("Decline")
        until { value("select target_accepted from shift_requests where shift_id = '${early.id}'") == "f" }
        // Once declined, the request leaves the incoming list and its Decline button disappears.
        until { compose.onAllNodesWithText("Decline").fetchSemanticsNodes().isEmpty() }
    }

    /** My member page as the owner sees it: my pay at my wage; my clock-in approved as unplanned, then its hours saved. */
    @Test fun memberPagePayAndWorkSessionEditSheet() {
        // Pay rates are stored per user id as JSON, here 40 an hour for me.
        sql("insert into payroll_settings (business_id, rates) values ('${biz.id}', '{\"$me\": 40}')")
        // One finished, unplanned session from two hours ago to one hour ago, 3600 seconds long
        // and still awaiting approval. The page shows its length as "an hour".
        sql("insert into work_sessions (id, business_id, user_id, display_name, start_time, end_time, worked_seconds, status, " +
            "unplanned, approval) values (gen_random_uuid(), '${biz.id}', '$me', 'Me', now() - interval '2 hours', " +
            "now() - interval '1 hours', 3600, 'done', true, 'pending')")
        signedIn("owner@example.com")
        // refresh(true) is awaited before the screen is shown, so the member page opens with the
        // session already loaded.
        val model = ManagerViewModel(biz.id).also { runBlocking { it.refresh(true) } }
        show { MemberDetailScreen(model, en, me) {} }
        // The session's row is labelled by the day of its start, two hours ago, in the business
        // calendar.
        val day = model.cal.dayLabel(Instant.now().minusSeconds(2 * 3600), true)
        until { compose.onAllNodesWithText("an hour").fetchSemanticsNodes().isNotEmpty() }
        tap(day)
        tap("Approve")
        // The wait needs both the stored approval and the Approve button gone, so the second tap
        // on the day opens the sheet of an already approved session.
        until { value("select approval from work_sessions where user_id = '$me'") == "approved" &&
            compose.onAllNodesWithText("Approve").fetchSemanticsNodes().isEmpty() }
        tap(day)
        tap("Save")
        // Saving from the edit sheet marks the session edited even when its hours are unchanged.
        until { value("select edited from work_sessions where user_id = '$me'") == "t" }
    }

    @Test fun availabilityEditorSavesMyConstraints() {
        val vm = signedIn()
        show { AvailabilityEditorView(vm, en) }
        // Several days offer Can't, and the first one is marked unavailable.
        tap("Can't", compose.onAllNodesWithText("Can't")[0])
        tap("Add hours I can't work")
        tap("17:00")
        // In the time picker, 17:00 starts the range and the 18-hour entry sets its end, which the
        // next check reads back as 18:00.
        compose.onNodeWithContentDescription("18 hours").performClick()
        tap("OK")
        compose.onNodeWithText("18:00").assertExists()
        tap("Add")
        tap("Save constraints")
        // One unavailable day key and one unavailable range prove that both the day and the
        // 17:00–18:00 hours were saved.
        until { value("select array_length(unavailable_day_keys, 1) from availability where user_id = '$me'") == "1" }
        assertEquals("1", value("select jsonb_array_length(unavailable_ranges) from availability where user_id = '$me'"))
    }

    /** The clock card: outside a required geofence the start is refused; an unplanned start goes for approval. */
    @Test fun clockCardGeofenceRefusedAndUnplannedStartSentForApproval() {
        runBlocking {
            // A personal profile linked to the business makes the clock card treat a start as a
            // business clock-in for biz.
            Store(app).saveProfiles(listOf(StoredProfile(id = "job", name = "Cafe", hourlyWage = 40.0, businessID = biz.id)))
            Store(app).setActiveProfile("job")
        }
        // The geofence values are set directly in the business row, so the view model loads them
        // with its first refresh.
        sql("update businesses set latitude = 32.0, longitude = 34.8, geofence_radius = 150, geofence_mode = 2 where id = '${biz.id}'")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The device is 0.1 degrees of latitude north of the business, and the start is refused.
        DeviceLocation.set(32.1, 34.8)
        val vm = signedIn()
        val earnings = EarningsViewModel(app)
        show {
            val st by earnings.state.collectAsState()
            BusinessClockCard(vm, earnings, st)
        }
        until { earnings.state.value.loaded }
        tap("Clock in without a shift")
        tap("Start and ask approval")
        until { compose.onAllNodesWithText("Clock-in is only allowed within", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // A refused clock-in leaves the personal clock idle.
        assertEquals(Phase.IDLE, earnings.state.value.phase)

        // This time the device stands exactly on the business coordinates.
        DeviceLocation.set(32.0, 34.8)
        tap("Dismiss")
        tap("Clock in without a shift")
        tap("Start and ask approval")
        // The longer wait covers the location read and the session upload. The stored session is
        // flagged unplanned because no shift was picked.
        until(45_000) { value("select unplanned from work_sessions where user_id = '$me'") == "t" }
        // The device location is reset so later tests do not start with this position.
        DeviceLocation.position = null
    }

    @Test fun leaveTheBusinessFromMine() {
        signedIn()
        show { EmployeeHomeScreen(EarningsViewModel(app), en, biz.id) {} }
        tap("Mine")
        tap("Leave this business")
        tap("Leave")
        // Leaving keeps my membership row but sets its status to removed.
        until { value("select status from business_members where user_id = '$me'") == "removed" }
    }

    @Test fun myPayRowsAndHidingMeOnTheLeaderboard() {
        sql("insert into payroll_settings (business_id, rates) values ('${biz.id}', '{\"$me\": 40}')")
        sql("update businesses set leaderboard_enabled = true where id = '${biz.id}'")
        val vm = signedIn()
        show { MineTab(vm, EarningsViewModel(app), en, {}, {}, {}, {}, false, {}) }
        // The 40 rate shows as 40.00 in my pay rows.
        until { compose.onAllNodesWithText("40.00", substring = true).fetchSemanticsNodes().isNotEmpty() }
        until { compose.onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty() }
        // The Don't show me switch is taken as the first toggleable node. The tap flips
        // leaderboard_hidden on my member row.
        tap("Don't show me on the leaderboard", compose.onAllNodes(isToggleable())[0])
        until { value("select leaderboard_hidden from business_members where user_id = '$me'") == "t" }
    }

    @Test fun plannedVsActualPairsMyShiftWithTheClock() {
        claimAs("me@example.com", early)
        // The planned shift now spans five hours ago to one hour ago, four hours in all.
        sql("update shifts set start_time = now() - interval '5 hours', end_time = now() - interval '1 hour' where id = '${early.id}'")
        val vm = signedIn()
        val start = Instant.now().minusSeconds(5 * 3600)
        // The clock record starts with the planned shift, lasts 3 × 3600 seconds and is paired
        // with it through plannedShiftID. The sheet shows its actual hours as "Actual 3…".
        val record = ShiftRecord("r1", start, start.plusSeconds(3 * 3600), 3 * 3600.0, 120.0, "ILS", plannedShiftID = early.id)
        show { PlannedVsActualSheet(vm, en.copy(shifts = listOf(record))) {} }
        until { compose.onAllNodesWithText("Actual 3", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun chatWithTheTeam() {
        signedIn()
        show { ChatScreen(biz, en, ChatTarget.Conversation(ChatPeer.Team), {}, {}) }
        compose.onNode(hasSetTextAction()).performTextInput("Hi team")
        compose.onNodeWithContentDescription("Send").performClick()
        // The message goes to the team conversation and is stored against the business with the
        // text typed.
        until { value("select body from messages where business_id = '${biz.id}'") == "Hi team" }
    }
}
