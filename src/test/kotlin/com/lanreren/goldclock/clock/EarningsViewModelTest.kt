/*
 * Drives the personal clock through the view model as the app creates it, with the real stores
 * underneath. Each test writes a starting state into the store, builds the model over it and waits
 * until the model is loaded. Writes happen on other threads and partly on the main thread, so the
 * helpers run blocks off the main thread while pumping the main looper, and poll with settle. The
 * store is wiped after each test, and the subscription flag is forced off before each one.
 */
package com.lanreren.goldclock.clock

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.emptyPreferences
import androidx.glance.appwidget.compose
import com.lanreren.goldclock.business.GC
import com.lanreren.goldclock.business.model.GCJson
import com.lanreren.goldclock.business.model.WorkSession
import com.lanreren.goldclock.business.model.WorkStatus
import com.lanreren.goldclock.widget.MonthlyWidget
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.encodeToString
import androidx.compose.runtime.MutableState
import androidx.test.core.app.ApplicationProvider
import com.lanreren.goldclock.business.model.AppRole
import com.lanreren.goldclock.business.service.AppRoleStore
import com.lanreren.goldclock.data.Goal
import com.lanreren.goldclock.data.Settings
import com.lanreren.goldclock.data.Snapshot
import com.lanreren.goldclock.data.Store
import com.lanreren.goldclock.data.StoredProfile
import com.lanreren.goldclock.data.StoredSession
import com.lanreren.goldclock.data.StoredShift
import com.lanreren.goldclock.premium.PremiumStore
import com.lanreren.goldclock.widget.WidgetData
import java.time.Duration
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The personal clock's jobs, through the view model as the app creates it, and the stores. */
@RunWith(RobolectricTestRunner::class)
class EarningsViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val store = Store(app)
    /**
     * Getters, so every use takes the shadow of the current system service.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before fun clean() {
        // Granting notification permission lets the tests read posted notifications from the
        // shadow.
        premium(false)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** The one DataStore outlives the test: its writes finish here, then it starts empty again. */
    @After fun wipe() { io { store.wipe() } }

    /** The store answers unpaid here; the live notification's test turns the subscription on. */
    private fun premium(on: Boolean) {
        // Reaches the backing field of the delegated isSubscribed property by reflection and sets
        // its state directly, since the store answers unpaid by default.
        @Suppress("UNCHECKED_CAST")
        val flag = PremiumStore::class.java.getDeclaredField("isSubscribed\$delegate").apply { isAccessible = true }.get(PremiumStore) as MutableState<Boolean>
        flag.value = on
    }

    /** Runs the main looper until [done] holds (the stores work on other threads). */
    private fun settle(done: () -> Boolean) {
        // Pumps the main looper before each check and sleeps 5 ms between rounds, giving up with a
        // failure after 2000 rounds.
        repeat(2000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(5)
        }
        fail("never settled")
    }

    /**
     * Runs [block] off the main thread while the main looper keeps running: the stores' writes
     * from the view model run their part on the main thread.
     */
    @OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
    private fun <T> io(block: suspend () -> T): T {
        // The block runs on the IO dispatcher; settle keeps the main looper moving until it
        // completes, and getCompleted returns its result or throws what it threw.
        val job = GlobalScope.async(Dispatchers.IO) { block() }
        settle { job.isCompleted }
        return job.getCompleted()
    }

    private fun stored(): Snapshot = io { store.snapshot() }

    private val hourly = StoredProfile(name = "Cafe", hourlyWage = 36.0)

    /** What is stored, then the view model over it, loaded. */
    private fun model(
        settings: Settings = Settings(onboarded = true, wage = 36.0, language = "en"),
        profile: StoredProfile? = hourly,
        workedHours: Double? = null,
        shifts: List<StoredShift> = emptyList(),
    ): EarningsViewModel {
        // Settings are saved first, then the optional profile, which becomes the active one.
        io {
            store.saveSettings(settings)
            profile?.let { store.saveProfiles(listOf(it)); store.setActiveProfile(it.id) }
            // A worked-hours value becomes a session that started that many hours ago, with the
            // same time already accumulated: 2.0 gives a start 7,200,000 ms back and 7200 seconds.
            // A null clears the session.
            store.saveSession(workedHours?.let {
                StoredSession(startMs = System.currentTimeMillis() - (it * 3_600_000).toLong(), accumulated = it * 3600)
            })
            store.saveShifts(shifts)
        }
        // The model loads asynchronously, so the helper waits for loaded before returning it.
        return EarningsViewModel(app).also { m -> settle { m.state.value.loaded } }
    }

    private val EarningsViewModel.now get() = state.value

    /**
     * A past shift that started a day ago and lasted the given hours, with duration in seconds:
     * 2.0 hours gives 7200.
     */
    private fun record(id: String, hours: Double, earnings: Double) = StoredShift(
        id = id, startMs = System.currentTimeMillis() - 86_400_000, endMs = System.currentTimeMillis() - 86_400_000 + (hours * 3_600_000).toLong(),
        duration = hours * 3600, earnings = earnings, currencyCode = "ILS", profileName = "Cafe",
    )

    @Test fun onboardingAsEmployeeOrOwnerEndsIt() {
        val m = model(settings = Settings(), profile = null)
        assertFalse(m.now.settings.onboarded)
        m.completeOnboarding("Dana", 40.0, "USD", 5000.0, "en", "female")
        assertTrue(m.now.settings.onboarded)
        // Onboarding as an employee creates one profile named Work, makes it active, and takes the
        // symbol from the chosen currency.
        assertEquals(listOf("Work"), m.now.profiles.map { it.name })
        assertEquals(m.now.profiles[0].id, m.now.activeProfileId)
        assertEquals("$", m.now.symbol)
        settle { stored().settings.let { it.onboarded && it.userName == "Dana" && it.wage == 40.0 && it.gender == "female" } }

        val owner = model(settings = Settings(), profile = null)
        owner.completeOwnerOnboarding("Avi", "male")
        assertEquals(AppRole.OWNER, AppRoleStore.shared.role)
        settle { stored().settings.let { it.onboarded && it.role == "owner" } }
        // The shared role store is reset here, because wipe after the test clears only the data
        // store.
        AppRoleStore.shared.reset()
    }

    @Test fun shiftRunsPausesResumesResetsAndFinishes() {
        val m = model()
        // The start is requested asynchronously, so the phase and the saved session are awaited.
        m.requestStartShift()
        settle { m.now.phase == Phase.RUNNING }
        settle { stored().session != null }
        m.pause(); assertEquals(Phase.PAUSED, m.now.phase)
        m.resume(); assertEquals(Phase.RUNNING, m.now.phase)
        m.resetCurrentShift()
        assertEquals(0.0, m.now.elapsed, 0.0)

        val worked = model(workedHours = 2.0)
        // A model loaded over a saved session comes up paused, not running.
        assertEquals(Phase.PAUSED, worked.now.phase)
        worked.finishShift()
        assertEquals(Phase.IDLE, worked.now.phase)
        val shift = worked.now.shifts.single()
        // 2 hours at 36 an hour gives 72.
        assertEquals(72.0, shift.earnings, 0.01)
        assertEquals("Cafe", shift.profileName)
        settle { stored().session == null && stored().shifts.size == 1 }
    }

    /**
     * A monthly profile with an 8-hour day, used by the tests of full and short days.
     */
    private val monthly = StoredProfile(name = "Office", monthly = true, monthlySalary = 22_000.0, dailyHours = 8.0)

    @Test fun earlyFinishOnMonthlyProfileAnsweredBothWays() {
        val m = model(profile = monthly, workedHours = 4.0)
        m.finishShift()
        // The question appears only after a delay, so the looper is advanced 600 ms before reading
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val question = m.now.pendingEarlyRelease!!
        settle { stored().session?.pending != null }
        m.confirmEarlyRelease(byEmployer = true)
        val paid = m.now.shifts.single()
        assertTrue(paid.isEarlyRelease)
        // The employer releasing early pays the full day, and the top-up is the 4 missing hours of
        // 8, half the day's amount.
        assertEquals(question.fullDayAmount, paid.earnings, 0.001)
        assertEquals(question.fullDayAmount / 2, paid.earlyReleaseTopUp, 0.001)

        val unpaid = model(profile = monthly, workedHours = 4.0)
        unpaid.finishShift()
        // Cancelling the question returns the shift to paused, and no shift is recorded.
        unpaid.cancelPendingFinish()
        assertEquals(Phase.PAUSED, unpaid.now.phase)
        unpaid.finishShift()
        unpaid.confirmEarlyRelease(byEmployer = false)
        val own = unpaid.now.shifts.single()
        assertFalse(own.isEarlyRelease)
        // Leaving early on one's own account pays only the 4 hours worked, half of the same
        // full-day amount.
        assertEquals(question.fullDayAmount / 2, own.earnings, 0.001)
    }

    @Test fun vacationDayRecordsAFullDay() {
        val m = model(profile = monthly)
        m.addVacationDay()
        val day = m.now.shifts.single()
        assertTrue(day.isVacationDay)
        // A vacation day on the monthly profile pays the daily rate for 8 hours; on the hourly
        // profile it adds nothing.
        assertEquals(m.now.dailyRateFromActiveProfile, day.earnings, 0.001)
        assertEquals(8 * 3600.0, day.duration, 0.0)
        model(profile = hourly).apply { addVacationDay(); assertTrue(now.shifts.isEmpty()) }
    }

    @Test fun goalsAreSavedAndAReachedOneIsAnnounced() {
        val m = model(workedHours = 2.0)
        // 2 hours at 36 already earns 72, more than the goal of 50, so saving the goal should
        // announce it as reached.
        m.saveGoals(listOf(Goal(name = "Bike", targetAmount = 50.0, emoji = "🚲")))
        settle { stored().goals.map { it.name } == listOf("Bike") }
        // The announcement is posted after a delay, so the looper is advanced a second before
        // reading notifications.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val posted = notifications.allNotifications.map { it.extras.getString("android.title") }
        assertTrue(posted.toString(), "🎉 Goal Reached!" in posted)
    }

    @Test fun forgetfulnessReminderIsScheduledAndCancelled() {
        val m = model(settings = Settings(onboarded = true, wage = 36.0, language = "en", forgetfulnessEnabled = true, forgetfulnessHours = 2.0))
        m.startShift()
        val alarm = alarms.peekNextScheduledAlarm()!!
        // With a 2-hour reminder, the alarm is set about 7,200,000 ms ahead, within 5 seconds.
        assertEquals(System.currentTimeMillis() + 7_200_000.0, alarm.triggerAtMs.toDouble(), 5_000.0)
        // Resetting the shift cancels the alarm; a new start schedules a fresh one, which is fired
        // below.
        m.resetCurrentShift()
        assertNull(alarms.peekNextScheduledAlarm())
        m.finishShift(); m.startShift()
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        settle { notifications.allNotifications.any { it.extras.getString("android.title") == "Forgot to end your shift?" } }
        // Its action opens the app with the finish request the app hands to finishShiftFromReminder.
        val action = notifications.allNotifications.first { it.actions != null }.actions.single()
        // The notification's only action carries the gc.finishShift extra as true.
        assertTrue(shadowOf(action.actionIntent).savedIntent.getBooleanExtra("gc.finishShift", false))
        m.pause(); m.finishShift()
        // Pausing and then finishing removes the reminder notification.
        assertTrue(notifications.allNotifications.none { it.extras.getString("android.title") == "Forgot to end your shift?" })
    }

    @Test fun finishingFromTheReminderIntentEndsTheRunningShift() {
        val m = model(workedHours = 2.0)
        // The loaded session starts paused, so it is resumed before the reminder path finishes it.
        m.resume()
        m.finishShiftFromReminder()
        assertEquals(Phase.IDLE, m.now.phase)
        assertEquals(72.0, m.now.shifts.single().earnings, 0.01)
        // A reminder tapped after the shift ended does nothing.
        m.finishShiftFromReminder()
        // The second call finds no running shift and adds no record.
        assertEquals(1, m.now.shifts.size)
    }

    @Test fun workProfilesAddEditSelectDeleteRenameHistory() {
        val m = model(shifts = listOf(record("a", 2.0, 72.0)))
        val bar = StoredProfile(name = "Bar", hourlyWage = 50.0)
        m.saveProfiles(m.now.profiles + bar)
        m.selectProfile(bar)
        assertEquals(bar.id, m.now.activeProfileId)
        // Selecting a profile switches the wage to that profile's 50.
        assertEquals(50.0, m.now.wage, 0.0)
        m.saveProfiles(m.now.profiles.map { if (it.name == "Cafe") it.copy(name = "Café") else it })
        // Renaming a profile also renames the history records made under its old name.
        assertEquals("Café", m.now.shifts.single().profileName)
        m.saveProfiles(m.now.profiles.filter { it.id != bar.id })
        // Removing the active profile leaves no profile selected.
        assertNull(m.now.activeProfileId)
        settle { stored().let { s -> s.profiles.map { it.name } == listOf("Café") && s.activeProfileId == null && s.shifts.single().profileName == "Café" } }
    }

    @Test fun tasksAndNotes() {
        val m = model()
        m.addBox("Errands")
        val box = m.now.boxes.last()
        m.addItem(box.id, "milk"); m.addItem(box.id, "bread")
        fun items() = m.now.boxes.first { it.id == box.id }.items
        // New items go first: milk then bread are added, so bread comes first.
        assertEquals(listOf("bread", "milk"), items().map { it.title })
        // Moving the first item onto the second swaps their order to milk, bread.
        m.moveItem(items()[0].id, items()[1].id, box.id)
        assertEquals(listOf("milk", "bread"), items().map { it.title })
        m.toggleItem(items()[0], box.id)
        assertNotNull(items()[0].doneAtMs)
        // After the toggle, items()[1] is bread, so only milk stays in the box.
        m.deleteItem(items()[1], box.id)
        m.renameBox(m.now.boxes.last(), "Shop")
        // The renamed box, last in the list, is moved to the front, so the first box is now Shop.
        m.moveBox(m.now.boxes.last().id, m.now.boxes.first().id)
        assertEquals("Shop", m.now.boxes.first().title)
        m.setNotes("call mom")
        settle { stored().let { s -> s.boxes.first().items.map { it.title } == listOf("milk") && s.settings.notes == "call mom" } }
        m.deleteBox(m.now.boxes.first())
        assertTrue(m.now.boxes.none { it.id == box.id })
    }

    @Test fun historyRecordEditedAndDeleted() {
        val m = model(shifts = listOf(record("b", 2.0, 72.0)))
        val shift = m.now.shifts.single()
        m.updateShift(shift.copy(earnings = 80.0))
        assertEquals(80.0, m.now.shifts.single().earnings, 0.0)
        // An edited record gets a lastModified stamp.
        assertNotNull(m.now.shifts.single().lastModified)
        settle { stored().shifts.single().earnings == 80.0 }
        m.deleteShift(m.now.shifts.single())
        assertTrue(m.now.shifts.isEmpty())
        settle { stored().shifts.isEmpty() }
    }

    @Test fun settingsSavedAndEverythingReset() {
        val m = model(shifts = listOf(record("c", 2.0, 72.0)))
        m.applySettingsScreen(m.now.settings.copy(wage = 45.0, currencyCode = "USD", userName = "Noa", overtimeEnabled = true, liveActivityEnabled = false))
        assertEquals(45.0, m.now.wage, 0.0)
        settle { stored().settings.let { it.wage == 45.0 && it.currencyCode == "USD" && it.userName == "Noa" && it.overtimeEnabled && !it.liveActivityEnabled } }
        // Wiping everything undoes onboarding, clears shifts and profiles, and clears the widget
        // data.
        m.nukeAllData()
        assertFalse(m.now.settings.onboarded)
        assertTrue(m.now.shifts.isEmpty())
        settle { stored().let { !it.settings.onboarded && it.shifts.isEmpty() && it.profiles.isEmpty() } }
        assertFalse(WidgetData.read(app).hasData)
    }

    @Test fun aWageChangedUnderTheSpecialNameIsKeptAfterIt() {
        val m = model()
        m.updateUserName("Elon Musk")
        m.updateSettings(55.0, m.now.settings.currencyCode, m.now.settings.goal)
        m.updateUserName("Noa")
        // The wage set while the first name was in place stays 55 after the name changes again.
        assertEquals(55.0, m.now.settings.wage, 0.0)
    }

    @Test fun widgetDataWrittenAndDrawn() {
        // The shift is moved to start now so it counts in this month's widget total.
        val m = model(shifts = listOf(record("d", 2.0, 72.0).copy(startMs = System.currentTimeMillis())))
        m.writeWidgetData()
        val entry = WidgetData.read(app)
        assertTrue(entry.hasData)
        assertEquals(72.0, entry.monthlyEarnings, 0.0)
        // The widget is composed at 250 by 110 dp with empty preferences, off the main thread like
        // the other store work.
        val views = io { MonthlyWidget().compose(app, size = DpSize(250.dp, 110.dp), state = emptyPreferences()) }
        val texts = mutableListOf<String>()
        // Walks the view tree depth first and collects every TextView's text.
        fun walk(v: View) {
            if (v is TextView) texts += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(views.apply(app, FrameLayout(app)))
        // The month's 72 from the ILS record must be drawn as ₪72.
        assertTrue(texts.toString(), "₪72" in texts)
    }

    @Test fun liveNotificationWhileAShiftRuns() {
        premium(true)
        val m = model()
        m.startShift()
        val live = notifications.allNotifications.single { it.channelId == Notifier.LIVE_CHANNEL }
        // With the subscription on, a running shift posts one ongoing notification on the live
        // channel, and finishing removes it.
        assertTrue(live.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        m.pause(); m.finishShift()
        assertTrue(notifications.allNotifications.none { it.channelId == Notifier.LIVE_CHANNEL })

        premium(false)
        model().startShift()
        // With the subscription off, starting a shift posts nothing on the live channel.
        assertTrue(notifications.allNotifications.none { it.channelId == Notifier.LIVE_CHANNEL })
    }

    // ----- Rules -----

    @Test fun businessLockedRecordsRefuseEditAndDelete() {
        val id = UUID.randomUUID()
        // A business work session whose record name is built from the same UUID as the local
        // shift's id, stored under gc.att.sessions, locks that shift.
        val work = WorkSession(
            recordName = WorkSession.recordName(id), businessID = "b1", userRecordID = "u1", displayName = "Dana",
            startTime = Instant.now(), workedSeconds = 7200, status = WorkStatus.DONE, edited = false,
        )
        GC.prefs.edit().putString("gc.att.sessions", GCJson.json.encodeToString(mapOf(work.recordName to work))).apply()
        val m = model(shifts = listOf(record(id.toString(), 2.0, 72.0)))
        m.updateShift(m.now.shifts.single().copy(earnings = 1.0))
        m.deleteShift(m.now.shifts.single())
        // The edit and the delete are both ignored: the one record stays with its 72.
        assertEquals(72.0, m.now.shifts.single().earnings, 0.0)
    }

    @Test fun overtimeTiersPriceLongShifts() {
        val tiers = Settings(onboarded = true, wage = 36.0, overtimeEnabled = true, overtime1Hours = 8.0, overtime1Rate = 1.25, overtime2Hours = 10.0, overtime2Rate = 1.5)
        // 11 hours at 36: the first 8 at the base rate make 288, hours 8 to 10 at 1.25 make 90,
        // and the last hour at 1.5 makes 54, which is 432.
        model(settings = tiers, workedHours = 11.0).apply { finishShift(); assertEquals(432.0, now.shifts.single().earnings, 0.01) }
    }

    @Test fun monthlyDayShortfallAsksOnlyBeyondAnHour() {
        // 7 of 8 hours leaves a 1-hour shortfall, which finishes straight away with one record and
        // no question.
        model(profile = monthly, workedHours = 7.0).apply {
            finishShift()
            assertEquals(Phase.IDLE, now.phase)
            assertEquals(1, now.shifts.size)
        }
        model(profile = monthly, workedHours = 6.0).apply {
            finishShift()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            // 6 of 8 hours leaves a 2-hour shortfall, so the finish asks first and records nothing
            // yet.
            assertEquals("2:00", now.pendingEarlyRelease?.shortfallFormatted)
            assertTrue(now.shifts.isEmpty())
            // A second finish asks the same question instead of stamping a new one.
            val pending = now.session?.pending
            finishShift()
            assertEquals(pending, now.session?.pending)
        }
    }
}
