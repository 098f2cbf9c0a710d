/*
 * Runs the personal clock's Compose screens in a Robolectric activity over a real
 * EarningsViewModel and Store, then checks both what is on screen and what the view model's state
 * holds. Each test seeds the store through model(), which waits until the view model reports
 * loaded, and hosts a screen with show(). It uses settle() to poll the main looper, because the
 * store's work finishes on other threads. The store is wiped before each test and the view models
 * are cleared after it, since the stored data outlives a single test.
 */
package com.lanreren.goldclock.ui

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.SemanticsMatcher
import kotlin.math.abs
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.clock.Phase
import com.lanreren.goldclock.data.Settings
import com.lanreren.goldclock.data.Store
import com.lanreren.goldclock.data.StoredProfile
import com.lanreren.goldclock.data.StoredShift
import com.lanreren.goldclock.premium.PremiumFeature
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The personal clock's screens, each over the real view model and its stores. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class ScreensTest {
    /**
     * An empty rule: content goes onto the activity below through setContent, and the rule only
     * syncs with it and finds nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val store = Store(app)
    /**
     * Built on first use, so an activity exists only once a test shows a screen.
     */
    private val activity by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }
    private val cafe = StoredProfile(name = "Cafe", hourlyWage = 40.0)
    private val hour = 3_600_000L
    /**
     * A two-hour shift (7200 s) at 40, so 80 earned, under the Cafe profile.
     */
    private val shift = StoredShift("s1", 1_700_000_000_000, 1_700_000_000_000 + 2 * hour, 7200.0, 80.0, "ILS", "Cafe", hourlyWage = 40.0)

    @Before fun clean() {
        // The stored data outlives the test's app, so each test starts again from the seeds.
        runBlocking { store.wipe() }
    }

    /**
     * Holds every view model that model() makes; clearing it in drain cancels their scopes.
     */
    private val models = ViewModelStore()

    /** Lets the last writes finish (the store runs their edits on this test's main thread), then
     *  ends the view models, so none writes later, under the next test. */
    @After fun drain() {
        // Forty rounds of idle and a 5 ms sleep, about 200 ms for pending writes.
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        models.clear()
    }

    /** Waits (running the main looper) until [done] holds: the stores work on other threads. */
    private fun settle(done: () -> Boolean) {
        // Up to 400 rounds of idle and a 5 ms sleep, about 2 s, before failing; a condition that
        // is already true returns after one idle.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(5)
        }
        fail("never settled")
    }

    /** What is stored, then the view model over it as the app creates it, loaded. */
    private fun model(settings: Settings? = Settings(onboarded = true, tutorialSeen = true, wage = 40.0, language = "en"),
                      shifts: List<StoredShift> = emptyList()): EarningsViewModel {
        // The writes finish before the view model is built, so it loads them. With settings null,
        // only the shifts are saved, leaving the wiped defaults with onboarding not done.
        runBlocking {
            // Cafe is saved and made active, matching the profile name the seeded shift carries.
            settings?.let { store.saveSettings(it); store.saveProfiles(listOf(cafe)); store.setActiveProfile(cafe.id) }
            store.saveShifts(shifts)
        }
        // Keys run m0, m1 and so on, so a second view model in one test is added rather than
        // replacing the first.
        return EarningsViewModel(app).also { m -> models.put("m${models.keys().size}", m); settle { m.state.value.loaded } }
    }

    private fun show(vm: EarningsViewModel, content: @Composable (ClockState) -> Unit) {
        activity.setContent {
            // Collecting the state makes the screen recompose on each change, as the app would.
            val st by vm.state.collectAsState()
            content(st)
        }
        rule.waitForIdle()
    }

    /**
     * The i-th text field in semantics tree order, so the indices follow each screen's layout.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    /** Types without focusing the field: a focused field's blinking cursor keeps a dialog busy. */
    private fun SemanticsNodeInteraction.type(text: String) =
        performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }

    @Test fun onboardingAsEmployeeLandsOnTheClock() {
        // Nothing is saved, so the settings say not onboarded and the onboarding screen shows.
        val vm = model(settings = null)
        // Once onboarded turns true, the same content switches to the clock, so the last check
        // sees where onboarding lands.
        show(vm) { st ->
            if (!st.settings.onboarded) OnboardingScreen(vm, st)
            else ClockScreen(vm, st, ClockNav({}, {}, {}, {}, {}, {}), false) {}
        }
        rule.onNodeWithText("English").performClick()
        rule.onNodeWithText("Continue").performClick()
        // Field 0 takes the name and field 1 the wage.
        field(0).type("Dana")
        field(1).type("45")
        rule.onNodeWithText("Let's start").performClick()
        settle { vm.state.value.settings.onboarded }
        assertEquals("Dana", vm.state.value.settings.userName)
        assertEquals(45.0, vm.state.value.settings.wage, 0.0)
        rule.onNodeWithText("Start shift").assertExists()
    }

    @Test fun onboardingRefusesAnEmptyName() {
        val vm = model(settings = null)
        show(vm) { st -> OnboardingScreen(vm, st) }
        rule.onNodeWithText("English").performClick()
        rule.onNodeWithText("Continue").performClick()
        // With no name typed, the button shows the warning instead of finishing.
        rule.onNodeWithText("Let's start").performClick()
        rule.onNodeWithText("A name is needed to go on").assertExists()
        assertFalse(vm.state.value.settings.onboarded)
    }

    @Test fun aShiftStartedAndFinishedOnTheClockShowsInHistory() {
        val vm = model()
        // Read inside the content, so flipping it recomposes into HistoryScreen; the first
        // ClockNav callback is the one that flips it.
        val history = mutableStateOf(false)
        show(vm) { st ->
            if (history.value) HistoryScreen(vm, st, {}, {})
            else ClockScreen(vm, st, ClockNav({ history.value = true }, {}, {}, {}, {}, {}), false) {}
        }
        rule.onNodeWithText("Start shift").performClick()
        settle { vm.state.value.phase == Phase.RUNNING }
        Thread.sleep(1_100) // shifts of a second or less are not kept
        rule.onNodeWithText("Finish shift").performClick()
        // The finished shift is saved and appears in the state's shift list.
        settle { vm.state.value.shifts.size == 1 }
        rule.onNodeWithContentDescription("History").performClick()
        // A substring match, since the row shows the profile name among other text.
        rule.onNodeWithText("Cafe", substring = true).assertExists()
    }

    /**
     * Also runs on a smaller 320 × 470 dp screen.
     */
    @Test @Config(qualifiers = "w320dp-h470dp") fun aRecordEditedInHistoryIsRepriced() {
        val vm = model(shifts = listOf(shift))
        show(vm) { st -> HistoryScreen(vm, st, {}, {}) }
        rule.onNodeWithText("Cafe", substring = true).performClick()
        // New start and end times of 8:00 and 12:00 give 4 hours.
        field(0).type("8:00")
        field(1).type("12:00")
        rule.onNodeWithText("Save").performClick()
        settle { vm.state.value.shifts.single().duration == 4 * 3600.0 }
        // The shift is repriced at its hourly wage of 40: 4 × 40 = 160, up from 80.
        assertEquals(160.0, vm.state.value.shifts.single().earnings, 0.01)
    }

    @Test fun exportWithoutPremiumOpensThePaywall() {
        val vm = model(shifts = listOf(shift))
        var paywall = false
        show(vm) { st -> HistoryScreen(vm, st, {}, { paywall = true }) }
        rule.onNodeWithContentDescription("Export").performClick()
        // Without premium, choosing PDF calls HistoryScreen's second callback, the paywall here.
        rule.onNodeWithText("Share as PDF").performClick()
        assertTrue(paywall)
    }

    @Test fun aWorkProfileIsAdded() {
        val vm = model()
        show(vm) { st -> JobsScreen(vm, st) {} }
        rule.onNodeWithText("Add Work Profile").performClick()
        field(0).type("Bar")
        field(1).type("50")
        rule.onNodeWithText("Add").performClick()
        activity.onBackPressedDispatcher.onBackPressed()
        settle { vm.state.value.profiles.any { it.name == "Bar" && it.hourlyWage == 50.0 } }
        // The profile just added becomes the active one.
        assertEquals("Bar", vm.state.value.activeProfile?.name)
    }

    @Test fun backFromAProfileEditReturnsToTheList() {
        val vm = model()
        var closed = false
        show(vm) { st -> JobsScreen(vm, st) { closed = true } }
        // A long press on a profile opens its editor.
        rule.onNodeWithText("Cafe").performTouchInput { longClick() }
        rule.onNodeWithText("Edit Profile").assertExists()
        // Back from the editor returns to the list title, and the close callback is not called.
        activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
        rule.onNodeWithText("Work Profiles").assertExists()
        assertFalse(closed)
    }

    @Test fun aTaskDraggedTwoRowsDownLandsTwoRowsDown() {
        val vm = model()
        vm.addBox("Errands")
        val box = vm.state.value.boxes.last().id
        // The asserted result of Bb, Cc, Aa after moving Aa two rows down means the items start as
        // Aa, Bb, Cc: each added item goes to the top.
        listOf("Cc", "Bb", "Aa").forEach { vm.addItem(box, it) }
        show(vm) { st -> TasksScreen(vm, st) {} }
        val row = rule.onNodeWithText("Aa").performScrollTo()
        // One move at a time after the long press, so the list is laid out again between them,
        // as on a phone.
        repeat(12) { i ->
            row.performTouchInput { if (i == 0) { down(center); advanceEventTime(1000) }; moveBy(Offset(0f, 10f)) }
            rule.waitForIdle()
        }
        row.performTouchInput { up() }
        settle { vm.state.value.boxes.first { it.id == box }.items.map { it.title } == listOf("Bb", "Cc", "Aa") }
    }

    @Test fun aTaskBoxDraggedUpMovesOnePlacePerBoxPassed() {
        val vm = model()
        vm.addBox("Errands")
        // The wipe leaves two seeded boxes, so Errands is third and these are the two boxes above
        // it.
        val (first, second) = vm.state.value.boxes.map { it.title }
        show(vm) { st -> TasksScreen(vm, st) {} }
        fun top(title: String) = rule.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.top
        // The distance between two box headers, which equals one place in the order.
        val pitch = top(second) - top(first)
        fun order() = vm.state.value.boxes.map { it.title }
        val header = rule.onNodeWithText("Errands")
        var moved = 0f
        // moved persists between calls, so a later call continues the same held drag without
        // pressing again.
        fun dragUpTo(distance: Float) {
            while (moved < distance) {
                header.performTouchInput { if (moved == 0f) { down(center); advanceEventTime(1000) }; moveBy(Offset(0f, -10f)) }
                rule.waitForIdle()
                moved += 10f
            }
        }
        // Passing one box plus a 30 px margin moves Errands up one place while the finger is still
        // down.
        dragUpTo(pitch + 30f)
        assertEquals(listOf(first, "Errands", second), order())
        dragUpTo(2 * pitch + 30f)
        header.performTouchInput { up() }
        assertEquals(listOf("Errands", first, second), order())
    }

    @Test @Config(qualifiers = "w320dp-h470dp") fun aTaskBoxGetsAnItemThatIsTicked() {
        val vm = model()
        show(vm) { st -> TasksScreen(vm, st) {} }
        rule.onNodeWithContentDescription("New Box").performClick()
        // The new box's name field, found by the text it shows.
        rule.onNode(hasSetTextAction() and hasText("Box name")).type("Errands")
        rule.onNodeWithText("Add").performClick()
        settle { vm.state.value.boxes.any { it.title == "Errands" } }
        rule.onNodeWithText("Errands").performScrollTo()
        val box = vm.state.value.boxes.indexOfFirst { it.title == "Errands" }
        // Each box has one new-item field, in box order, so the box's index picks its field; the
        // IME action adds the item.
        field(box).type("Milk")
        field(box).performImeAction()
        settle { vm.state.value.boxes[box].items.any { it.title == "Milk" } }
        // The tick circle is the clickable just before the item's title.
        val milk = rule.onNodeWithText("Milk").fetchSemanticsNode().boundsInRoot
        // The tick is the only clickable node left of the title whose vertical centre is within 4
        // px of the title's.
        val tick = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .single { it.boundsInRoot.right <= milk.left && abs(it.boundsInRoot.center.y - milk.center.y) < 4 }.id
        rule.onNode(SemanticsMatcher("tick") { it.id == tick }).performSemanticsAction(SemanticsActions.OnClick)
        settle { vm.state.value.boxes[box].items.single { it.title == "Milk" }.isDone }
    }

    @Test fun aGoalIsAdded() {
        val vm = model()
        // onSave hands the edited list to the view model, which stores it.
        show(vm) { st -> GoalEditAllScreen(st.goals, st.symbol, st.isEnglish, onSave = { vm.saveGoals(it) }, onCancel = {}) }
        rule.onNodeWithText("Add New Goal").performClick()
        // Field 1 is the new goal's name and field 2 its amount.
        field(1).type("Bike")
        field(2).type("1200")
        rule.onNodeWithText("Add").performClick()
        rule.onNodeWithText("Save").performClick()
        settle { vm.state.value.goals.any { it.name == "Bike" && it.targetAmount == 1200.0 } }
    }

    @Test fun aGoalEditedWithADecimalCommaKeepsTheNewAmount() {
        val vm = model()
        // One of the seeded goals that the wipe restores.
        val goal = vm.state.value.goals.first()
        var saved: com.lanreren.goldclock.data.Goal? = null
        show(vm) { st -> GoalEditSingleScreen(goal, st.symbol, st.isEnglish, { saved = it }, {}, {}) }
        // A comma used as the decimal separator is read as 1500.5.
        field(2).type("1500,5")
        rule.onNodeWithText("Save").performClick()
        // The save callback runs on the click, so no settle is needed.
        assertEquals(1500.5, saved!!.targetAmount, 0.0)
    }

    @Test fun theWageIsChangedInGeneralSettings() {
        val vm = model()
        show(vm) { st -> GeneralSettingsScreen(vm, st) {} }
        // Field 0 of General Settings holds the wage.
        field(0).type("55")
        rule.onNodeWithText("Save").performClick()
        settle { vm.state.value.settings.wage == 55.0 }
    }

    @Test fun aFreePaletteIsPickedAndAPremiumOneOpensThePaywall() {
        val vm = model()
        var paywall: PremiumFeature? = null
        show(vm) { st -> AppDesignScreen(vm, st, {}, null) { paywall = it } }
        rule.mainClock.autoAdvance = false // the Matrix swatch's rain asks for every frame
        rule.onNodeWithText("Colours").performClick()
        // With the clock held, time moves only by these steps, letting the section open before the
        // next click.
        rule.mainClock.advanceTimeBy(500)
        rule.onNodeWithText("Pearl").performScrollTo().performClick()
        rule.mainClock.advanceTimeBy(500)
        settle { vm.state.value.settings.themeKey == "pearl" }
        rule.onNodeWithText("Matrix").performScrollTo().performClick()
        // Matrix asks for DESIGN through the callback, and the theme stays pearl.
        assertEquals(PremiumFeature.DESIGN, paywall)
        assertEquals("pearl", vm.state.value.settings.themeKey)
    }

    @Test fun theResetAllConfirmationCancelledKeepsTheData() {
        val vm = model(shifts = listOf(shift))
        show(vm) { st -> SettingsScreen(vm, st, {}, {}, {}, {}) {} }
        rule.onNodeWithText("Advanced Options").performScrollTo().performClick()
        rule.onNodeWithText("Reset the app and delete all data").performScrollTo().performClick()
        rule.onNodeWithText("Delete all data?").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Delete all data?").assertDoesNotExist()
        // Lets any write queued by the dialog finish before the data is checked.
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        assertEquals(listOf("s1"), vm.state.value.shifts.map { it.id })
        assertTrue(vm.state.value.settings.onboarded)
    }

    @Test fun theGuideBookOpens() {
        val vm = model()
        // Shows Guides.book; "The shift" is text on its opening view.
        show(vm) { st -> GuideBookScreen(st, Guides.book, {}, null) }
        rule.onNodeWithText("The shift").assertExists()
    }
}
