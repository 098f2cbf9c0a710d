/*
 * Robolectric tests that start MainActivity the way Android does and follow the app through its
 * Compose tree by visible text. Each test starts from a wiped store in English, with notification
 * permission granted. Data is seeded through stored, which runs the suspending store call on a
 * worker thread while the main looper is idled, and through the fixture's server helpers.
 * cookWithShift builds a business with a published shift and signs in its cook. It then waits
 * until sync sees the cook's approved membership, which the push and alarm tests depend on. launch
 * keeps at most one activity alive, and close drains the looper around destroying the last one.
 */
package com.lanreren.goldclock

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.lanreren.goldclock.business.LocalUser
import com.lanreren.goldclock.business.model.AppRole
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.RoleRequirement
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.service.AppRoleStore
import com.lanreren.goldclock.business.service.BusinessCache
import com.lanreren.goldclock.business.service.BusinessService
import com.lanreren.goldclock.business.service.BusinessSyncCoordinator
import com.lanreren.goldclock.business.service.GoldClockMessagingService
import com.lanreren.goldclock.business.service.PushKinds
import com.lanreren.goldclock.business.service.ScheduleService
import com.lanreren.goldclock.business.service.StandInFixture
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.clock.Phase
import com.lanreren.goldclock.data.Settings
import com.lanreren.goldclock.data.Store
import com.lanreren.goldclock.data.StoredProfile
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The app as Android starts it: MainActivity launched by its intents, against the Supabase stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class MainActivityTest : StandInFixture() {
    /**
     * An empty rule, because each test builds and relaunches the activity itself through
     * Robolectric.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val store = Store(app)
    /**
     * The live activity. launch destroys the previous one first, and close ends the last.
     */
    private var activity: ActivityController<MainActivity>? = null

    @Before fun freshInstall() {
        stored { wipe() }
        LocalUser.isEnglish = true
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        // Granted so the app's notifications are posted and can be read back from the
        // NotificationManager shadow.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Lets the last store edits finish (they resume on the main looper), then ends the activity and its view model. */
    @After fun close() {
        // 40 rounds of idling with 5 ms sleeps, about 200 ms in all, for work on other threads to
        // post back before the activity goes.
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        activity?.pause()?.stop()?.destroy()
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    }

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> {
        // Destroying the old activity first makes a second launch act as an app restart.
        activity?.pause()?.stop()?.destroy()
        // setClass points even a bare view intent at MainActivity; setup runs the lifecycle up to
        // resumed.
        return Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup().also { activity = it }
    }

    /**
     * Read fresh each time from the current activity, so after a relaunch it is that activity's
     * view model; it fails if nothing was launched.
     */
    private val model get() = ViewModelProvider(activity!!.get())[EarningsViewModel::class.java]

    /** A user who went through onboarding before (English, a job "Cafe"). */
    private fun onboarded() = stored {
        val cafe = StoredProfile(name = "Cafe", hourlyWage = 40.0)
        saveSettings(Settings(onboarded = true, tutorialSeen = true, userName = "Dana", wage = 40.0, language = "en"))
        saveProfiles(listOf(cafe))
        setActiveProfile(cafe.id)
    }

    /** A store call from another thread, the main looper running meanwhile: the store's edits run on it. */
    private fun <T> stored(call: suspend Store.() -> T): T {
        var result: Result<T>? = null
        // runCatching captures a failure so that getOrThrow rethrows it on the test thread.
        val worker = Thread { result = runCatching { runBlocking { store.call() } } }.apply { start() }
        // Without idling here, runBlocking would wait forever for continuations queued on the main
        // looper.
        while (worker.isAlive) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        return result!!.getOrThrow()
    }

    /**
     * Passes as soon as any node contains the text. tap then clicks the single node whose text is
     * exactly equal, and fails if there are none or several.
     */
    private fun sees(text: String) = until { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * waitUntil throws once 20 seconds pass without done returning true.
     */
    private fun until(done: () -> Boolean) = compose.waitUntil(20_000, done)
    /** [until] with the main looper's clock moving: the app's sync waits on its timers. */
    private fun ticking(done: () -> Boolean) = until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); done() }
    private fun tap(text: String) {
        sees(text)
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** The owner's "Cafe" with an approved cook and a published shift in two hours; the cook signed in, the app open. */
    private fun cookWithShift(assigned: Boolean): Triple<Business, String, Shift> {
        // workers[0] is used as the cook's id.
        val (biz, workers) = team("cook@example.com")
        val shift = runBlocking {
            val now = Instant.now()
            val schedule = ScheduleService.ensureSchedule(biz, now)
            // The shift starts 7,200 s (2 h) from now and ends at 4 h, needing one Cook.
            val s = ScheduleService.createShift(biz, schedule, now.plusSeconds(7_200), now.plusSeconds(4 * 3_600), requirements = listOf(RoleRequirement("Cook", 1)))
            ScheduleService.publishWeek(biz, schedule)
            // When the cook isn't assigned, the shift is returned as created.
            if (assigned) ScheduleService.assign(workers[0], "Cook", s, biz) else s
        }
        // A sync started by an earlier sign-in of this process ends first, so it can't land after the cook's.
        ticking { !BusinessSyncCoordinator.isBootstrapping.value }
        signIn("cook@example.com")
        BusinessSyncCoordinator.markFeatureUsed() // the cook has opened the business hub on this phone before
        onboarded()
        launch()
        // Tests go on only once the synced membership is approved and not the owner's.
        ticking { BusinessSyncCoordinator.membership(biz.id)?.let { it.isApproved && !it.isOwner } == true }
        return Triple(biz, workers[0], shift)
    }

    /**
     * Every notification posted so far, read from the shadow.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** The server's push [data], as FCM hands it to the declared messaging service. */
    private fun push(data: Map<String, String>) = Robolectric.buildService(GoldClockMessagingService::class.java).create().get()
        .onMessageReceived(RemoteMessage.Builder("goldclock").setData(data).build())
    /** Taps the notification titled [title]: its intent reaches the running activity. */
    private fun tapNotification(title: String) =
        activity!!.newIntent(shadowOf(notifications.single { it.extras.getString(Notification.EXTRA_TITLE) == title }.contentIntent).savedIntent)

    @Test fun firstStartOnboardsThenARestartLandsOnTheClock() {
        launch()
        tap("English")
        tap("Continue")
        // The fields are found by order: the first gets the name, the second gets the wage.
        compose.onAllNodes(hasSetTextAction())[0].performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("Dana")) }
        compose.onAllNodes(hasSetTextAction())[1].performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("45")) }
        tap("Let's start")
        // Waits for the store to record onboarding, so the next launch reads it.
        until { stored { snapshot() }.settings.onboarded }
        launch()
        sees("Start shift")
    }

    /** The ideas prompt isn't up [ms] after the clock shows. */
    private fun noIdeasPromptAfter(ms: Long) {
        sees("Start shift")
        // Time is counted from when the clock appears, using the compose clock rather than the
        // wall clock.
        compose.mainClock.advanceTimeBy(ms)
        assertTrue(compose.onAllNodesWithText("Any ideas for the app?").fetchSemanticsNodes().isEmpty())
    }

    @Test fun theIdeasPromptShowsOnceItIsDueAndNotAgainAfterNotNow() {
        onboarded()
        // Four launches pass with no prompt, and the fifth shows it, which "Not now" below needs.
        repeat(4) { launch(); noIdeasPromptAfter(5_000) }
        launch()
        tap("Not now")
        launch()
        // After "Not now", a later launch shows no prompt.
        noIdeasPromptAfter(5_000)
    }

    @Test fun finishShiftIntentEndsTheRunningShift() {
        onboarded()
        launch()
        tap("Start shift")
        until { model.state.value.phase == Phase.RUNNING }
        Thread.sleep(1_100) // shifts of a second or less are not kept
        // The extra is delivered to the running activity as a new intent.
        activity!!.newIntent(Intent(app, MainActivity::class.java).putExtra("gc.finishShift", true))
        // The shift must both stop and be kept as exactly one record.
        until { model.state.value.phase == Phase.IDLE && model.state.value.shifts.size == 1 }
    }

    @Test fun joinLinkOpensTheHubOnThatInvite() {
        val code = runBlocking {
            signIn("owner@example.com")
            BusinessService.createInvite(BusinessService.createBusiness("Cafe Noa", "", "", listOf("Cook")).business).code
        }
        signIn("noa@example.com")
        onboarded()
        // A view intent whose query carries the invite code, started while the app isn't running.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://goldclockapp.com/join?code=$code")))
        sees("Cafe Noa")
        sees("Use another code")
    }

    @Test fun pushedAssignRefreshesAndItsTapOpensTheShift() {
        val (biz, cook, shift) = cookWithShift(assigned = false)
        // The owner assigns the cook from another phone; the server then pushes shift.assign.
        sql("insert into public.shift_assignments (shift_id, user_id, business_id, role) values ('${shift.id}', '$cook', '${biz.id}', 'Cook')")
        // week_key is derived from the shift's start in the business calendar, matching what the
        // server sends.
        push(mapOf("kind" to PushKinds.shiftAssigned, "business_id" to biz.id, "shift_id" to shift.id,
            "week_key" to biz.calendar.weekKey(shift.startTime), "title" to "New shift", "body" to "You were assigned"))
        // Tapping only after the cache holds the assignment shows that the push triggered a
        // refresh.
        ticking { BusinessCache.snapshot(biz.id)?.shiftsAssignedTo(cook)?.any { it.id == shift.id } == true }
        tapNotification("New shift")
        sees("Mine") // the business's schedule, on the pushed week with the shift
        sees(biz.calendar.timeRangeString(shift.startTime, shift.endTime))
    }

    @Test fun pushedDirectMessageTapOpensThatConversation() {
        val (biz, cook) = cookWithShift(assigned = false)
        val owner = biz.ownerUserRecordName
        // The message row exists before the push, so the opened conversation can show it.
        sql("insert into public.messages (business_id, sender_id, recipient_id, body) values ('${biz.id}', '$owner', '$cook', 'Can you stay late?')")
        push(mapOf("kind" to PushKinds.chatDirect, "business_id" to biz.id, "conversation" to owner, "title" to "Owner", "body" to "Can you stay late?"))
        tapNotification("Owner")
        sees("Can you stay late?")
        compose.onNode(hasSetTextAction()).assertExists() // the conversation's reply field, not the inbox
    }

    @Test fun pushedRequestApprovalTapOpensTheRequests() {
        val (biz, cook, shift) = cookWithShift(assigned = true)
        // The request is stored already approved, as after the owner's decision.
        sql("insert into public.shift_requests (business_id, type, shift_id, role, requester_id, status) values ('${biz.id}', 'drop', '${shift.id}', 'Cook', '$cook', 'approved')")
        push(mapOf("kind" to PushKinds.requestApproved, "business_id" to biz.id, "title" to "Request approved", "body" to "Your request was approved"))
        tapNotification("Request approved")
        sees("MY REQUESTS")
    }

    @Test fun ownerAppPushedJoinTapOpensTheJoinRequests() {
        val (biz, _) = team()
        val code = runBlocking { BusinessService.createInvite(biz).code }
        signIn("noa@example.com")
        runBlocking { BusinessService.requestJoin(BusinessService.lookupInvite(code), "Noa", "") }
        signIn("owner@example.com")
        // Reset in finally, so a failing check doesn't leave the owner role set for later tests.
        AppRoleStore.shared.setRole(AppRole.OWNER)
        onboarded()
        // The app is closed when the push comes; its tap starts it.
        push(mapOf("kind" to PushKinds.joinRequests, "business_id" to biz.id, "title" to "Join request", "body" to "Noa asks to join"))
        try {
            // The notification's intent is the first launch, so the app starts cold from it.
            launch(shadowOf(notifications.single().contentIntent).savedIntent)
            sees("Noa")
            sees("Approve")
        } finally { AppRoleStore.shared.reset() }
    }

    @Test fun reminderFiresForAnAssignedShift() {
        cookWithShift(assigned = true)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Waits until sync has scheduled at least one alarm, then fires the earliest.
        ticking { alarms.scheduledAlarms.isNotEmpty() }
        alarms.fireAlarm(alarms.scheduledAlarms.minBy { it.triggerAtTime })
        ticking { notifications.any { it.extras.getString(Notification.EXTRA_TITLE).orEmpty().contains("Cafe") } }
    }

    @Test fun newPushTokenClaimedForTheSignedInUser() {
        val me = signIn("dana@example.com")
        onboarded()
        launch()
        // FCM hands a token to the declared messaging service.
        Robolectric.buildService(GoldClockMessagingService::class.java).create().get().onNewToken("fcm-token-1")
        // Passes once the token row belongs to the signed-in user.
        idleUntil { hasRow("select 1 from public.device_tokens where token = 'fcm-token-1' and user_id = '$me'") }
    }
}
