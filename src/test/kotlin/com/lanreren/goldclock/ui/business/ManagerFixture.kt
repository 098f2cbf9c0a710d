package com.lanreren.goldclock.ui.business

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.lanreren.goldclock.business.LocalUser
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.RoleRequirement
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.StaffLevel
import com.lanreren.goldclock.business.service.BusinessService
import com.lanreren.goldclock.business.service.BusinessSyncCoordinator
import com.lanreren.goldclock.business.service.StandInFixture
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.data.Settings
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** An owner's business "Cafe" (Barista, Cook) on the stand-in, its view model, and the compose rule. */
abstract class ManagerFixture : StandInFixture() {
    /** The compose rule's host activity, registered as ui-test-manifest would (aapt merges no library manifests). */
    @get:Rule(order = 0) val host = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            val component = ComponentName(app, ComponentActivity::class.java)
            shadowOf(app.packageManager).addActivityIfNotPresent(component)
            shadowOf(app.packageManager).addIntentFilterForActivity(component,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }
    @get:Rule(order = 1) val compose = createComposeRule()
    val state = ClockState(settings = Settings(language = "en"))
    lateinit var owner: String
    lateinit var business: Business
    lateinit var vm: ManagerViewModel

    /** FileProvider keeps its roots in a static map, which would still name an earlier test's data dir. */
    @Before fun forgetFileRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Before fun openBusiness() = runBlocking {
        LocalUser.isEnglish = true
        owner = signIn("owner@example.com")
        val m = BusinessService.createBusiness("Cafe", "cafe", "Haifa", listOf("Barista", "Cook"))
        BusinessSyncCoordinator.adopt(m)
        business = m.business
        vm = ManagerViewModel(business.id)
    }

    /** A worker who joined with a code and was approved for [roles]; the owner is signed in again after. */
    fun hire(email: String, name: String, roles: List<String> = listOf("Cook")): String = runBlocking {
        val code = BusinessService.createInvite(business).code
        val worker = signIn(email)
        BusinessService.requestJoin(invite = BusinessService.lookupInvite(code), name = name, phone = "050")
        signIn("owner@example.com")
        val join = BusinessService.loadMembers(business).second.single { it.userRecordID == worker }
        BusinessService.approve(join, business, roles, 40.0, false, StaffLevel.STAFF)
        vm.refresh(true)
        worker
    }

    /** A draft shift of the viewed week, [day] days after its start, 09:00–17:00 (or [start]–[end]). */
    fun shift(day: Int = 1, start: Int = 9, end: Int = 17, cooks: Int = 1): Shift = runBlocking {
        val date = vm.cal.addingDays(day, vm.s.weekStart)
        vm.createShift(vm.cal.date(date, start * 60)!!, vm.cal.date(date, end * 60)!!, 0, null, null, listOf(RoleRequirement("Cook", cooks)))
        vm.s.shifts.maxBy { it.modificationDate ?: Instant.EPOCH }.takeIf { vm.s.shifts.size == 1 } ?: vm.s.shifts.last { vm.cal.minuteOfDay(it.startTime) == start * 60 && it.dayKey == vm.cal.dayKey(date) }
    }

    fun waitFor(what: () -> Boolean) = compose.waitUntil(20_000) { what() }
}
