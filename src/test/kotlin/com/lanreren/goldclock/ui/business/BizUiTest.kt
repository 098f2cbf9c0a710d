package com.lanreren.goldclock.ui.business

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.lanreren.goldclock.business.LocalUser
import com.lanreren.goldclock.business.service.BusinessRouter
import com.lanreren.goldclock.business.service.BusinessService
import com.lanreren.goldclock.business.service.BusinessSyncCoordinator
import com.lanreren.goldclock.business.supabase.AuthService
import com.lanreren.goldclock.business.service.StandInFixture
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.data.Settings
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Business screens in an activity, in English, against the Supabase stand-in. */
abstract class BizUiTest : StandInFixture() {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    @get:Rule(order = 0) val register = object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    val state = ClockState(settings = Settings(language = "en"))
    val earnings by lazy { EarningsViewModel(app) }

    @Before fun english() {
        LocalUser.isEnglish = true
        AuthService.cancelEmailCode()
        BusinessRouter.pending.value = null
    }

    @After fun leaveAsFound() {
        LocalUser.isEnglish = false
        GmsBarcodeScanning.inView = null
    }

    fun until(done: () -> Boolean) = compose.waitUntil(20_000) { done() }
    fun sees(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    fun tap(text: String) {
        sees(text)
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
    }
    /** Taps the last node with [text]: the confirm button of a dialog over a screen with the same word. */
    fun tapLast(text: String) = compose.onAllNodesWithText(text).onLast().performSemanticsAction(SemanticsActions.OnClick)
    fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(label))

    /** The chooser's inner intent of the last share. */
    fun shared(): Intent? = shadowOf(app).nextStartedActivity?.let {
        @Suppress("DEPRECATION") it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
    }

    /** Signs in as [email]; a second try covers a session change still settling from the test before. */
    fun login(email: String): String = runCatching { signIn(email) }.getOrElse { signIn(email) }

    /** A business of the owner's with an invite code; the owner is left signed in. */
    fun ownerWithInvite(email: String = "owner@example.com"): Pair<String, String> = runBlocking {
        login(email)
        val b = BusinessService.createBusiness("Cafe", "cafe", "Haifa", listOf("Cook", "Barista")).business
        b.id to BusinessService.createInvite(b).code
    }

    /** [email] joins with [code] and the owner approves as a cook; returns the worker's id. */
    fun approvedWorker(code: String, email: String = "worker@example.com"): String = runBlocking {
        val worker = login(email)
        BusinessService.requestJoin(BusinessService.lookupInvite(code), "Noa", "")
        login("owner@example.com")
        val business = BusinessService.lookupInvite(code).businessID
        val b = BusinessService.fetchBusiness(business)
        val join = BusinessService.pendingJoins(emptyList(), BusinessService.loadMembers(b).second).single()
        BusinessService.approve(join, b, listOf("Cook"), 0.0, false, com.lanreren.goldclock.business.model.StaffLevel.STAFF)
        worker
    }

    /** Signs in as [email] and loads the memberships, as the app does after a sign-in. */
    fun signedInWithMemberships(email: String) = runBlocking {
        login(email)
        BusinessSyncCoordinator.reloadMemberships()
    }
}
