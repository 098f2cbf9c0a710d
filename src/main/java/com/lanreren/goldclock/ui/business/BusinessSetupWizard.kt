/*
 * Compose screens for setting up a business's standing shift plan: weekday opening hours, the
 * number of shifts and where they split, optional reinforcements, headcounts per role,
 * Saturday-night staffing, holiday rules and automatic weeks. BusinessSetupWizard builds one
 * ShiftSetupPlan in a MutableState and passes that state, with the step, history, saving and error
 * states, to BusinessSetupWizardContent. That class shows everything on one scrolling page in EDIT
 * mode, or one step at a time otherwise. Every editor changes the plan through edit, which mutates
 * a copy and stores it so the state sees a new instance. Saving runs in a coroutine: weeksToFill
 * picks week starts, BusinessSetupService.apply stores the plan, and onFinish gets the outcome and
 * a week to show; a failure lands in the error state that BizErrorAlert shows.
 */
package com.lanreren.goldclock.ui.business

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.EventRepeat
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.ViewTimeline
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.BidiText
import com.lanreren.goldclock.business.model.BusinessCalendar
import com.lanreren.goldclock.business.model.DurationFormat
import com.lanreren.goldclock.business.model.OpeningHours
import com.lanreren.goldclock.business.model.PlanReinforcement
import com.lanreren.goldclock.business.model.SaturdayNight
import com.lanreren.goldclock.business.model.ShiftDaypart
import com.lanreren.goldclock.business.model.ShiftSetupPlan
import com.lanreren.goldclock.business.service.BusinessCache
import com.lanreren.goldclock.business.service.BusinessSetupService
import com.lanreren.goldclock.business.supabase.SupabaseService
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.AppBackground
import com.lanreren.goldclock.ui.GoldSwitch
import com.lanreren.goldclock.ui.Palette
import com.lanreren.goldclock.ui.appCard
import java.time.Instant
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Cycles through the three shift colors by shift index. */
fun shiftColor(k: Int): Color = listOf(Palette.gold, Palette.info, Color(0xFFA98BE0))[k % 3]

/**
 * Entry composable for the setup screen. It builds the plan and its companion states once, works
 * out which steps exist and whether the current one may advance, routes the system back gesture,
 * and hands everything to BusinessSetupWizardContent inside a layout direction chosen from the
 * language. onFinish is only called from save, after a successful apply; onCancel is reached
 * through the Cancel link or by going back from the first step.
 */
@Composable
fun BusinessSetupWizard(
    vm: ManagerViewModel, state: ClockState, mode: SetupMode, canSkip: Boolean,
    onCancel: () -> Unit, onFinish: (BusinessSetupService.Outcome, Instant) -> Unit,
) {
    // Only read when the remembered plan and history are first built, where the templates feed
    // ShiftSetupPlan.derived; later template changes do not rebuild the plan.
    val ms by vm.state.collectAsState()
    // Drives both the layout direction below and the english flag that is passed down to the
    // editors and to the save.
    val english = state.isEnglish
    val cal = vm.cal
    val roles = vm.business.roles
    val scope = rememberCoroutineScope()
    val saturdayIndex = cal.saturdayIndex
    val saved = vm.business.shiftPlan
    // Built once, because remember has no keys. EDIT mode starts from the saved plan or, without
    // one, from a plan derived from the templates. Any other mode, or a derived plan of null,
    // falls back to ShiftSetupPlan.standard. The result is normalised against the current roles
    // before it becomes state.
    val planState = remember {
        // base is null outside EDIT mode, so first-run setup always starts from the standard plan
        // and ignores any saved one.
        val base = if (mode == SetupMode.EDIT) saved ?: ShiftSetupPlan.derived(ms.templates, roles, saturdayIndex) else null
        val p = (base ?: ShiftSetupPlan.standard(roles, saturdayIndex)).copy()
        // Align every headcount with the current role list (missing roles count as 0).
        p.headcounts = p.headcounts.map { m -> roles.associateWith { m[it] ?: 0 } }.toMutableList()
        // The same alignment is applied to the Saturday-night headcount, and only when that
        // headcount is present; a night without a headcount keeps it absent.
        p.saturdayNight?.headcount?.let { hc ->
            p.saturdayNight = p.saturdayNight?.copy(headcount = roles.associateWith { hc[it] ?: 0 })
        }
        // After this step saturdayNight is never null, so the hours editor always has a
        // Saturday-night object to read, even when the plan had none.
        if (p.saturdayNight == null) p.saturdayNight = SaturdayNight.standard(saturdayIndex, false)
        mutableStateOf(p)
    }
    var plan by planState
    // The list of earlier plans, with the newest first, as weeksToFill reads it. In EDIT mode it
    // is the saved plan's history, or a one-item list holding a derived plan, or empty. Outside
    // EDIT mode it is always empty, so weeksToFill falls back to its defaults.
    val historyState = remember {
        mutableStateOf(
            if (mode == SetupMode.EDIT) {
                saved?.let { BusinessSetupService.history(it) }
                    ?: ShiftSetupPlan.derived(ms.templates, roles, saturdayIndex)?.let { listOf(it) }
                    ?: emptyList()
            } else emptyList()
        )
    }
    // Every screen starts on the Hours step. In EDIT mode nothing changes the step afterwards, so
    // stepIndex stays 0 there.
    val stepState = remember { mutableStateOf<Step>(Step.Hours) }
    var step by stepState
    var pickedShift by remember { mutableStateOf<Int?>(null) }
    var showHoursEditor by remember { mutableStateOf(false) }
    // Seeds the usual-hours editor with the plan's reference hours; from then on it is changed
    // only by hoursContent's top time row.
    val referenceHours = remember { mutableStateOf(plan.reference) }
    // Indices of open days whose hours differ from the reference. applyCommon skips these days, so
    // changing the usual hours does not overwrite a day that was given its own hours.
    val customDays = remember {
        mutableStateOf(plan.days.indices.filter { plan.days[it].isOpen && plan.days[it] != plan.reference }.toSet())
    }
    // Shared with the content as isSaving: save sets it before launching and clears it in finally,
    // and the back handler and buttons check it.
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val errorState = remember { mutableStateOf<BusinessError?>(null) }
    var error by errorState

    // Changes are applied to a copy so the state always receives a new plan instance.
    fun edit(change: (ShiftSetupPlan) -> Unit) {
        val p = plan.copy()
        change(p)
        plan = p
    }

    // Recomputed on every composition from the plan and the language, so changing the shift count
    // also changes the labels.
    val names = plan.names(english)
    // The steps depend on the plan. With two shifts and an active Saturday night the list is
    // Hours, Shifts, Staffing(0), Staffing(1), SaturdayNightStep, Summary, which is six steps.
    // Changing the shift count on the Shifts step adds or removes staffing steps after it.
    val steps = listOf(Step.Hours, Step.Shifts) + (0 until plan.shiftCount).map { Step.Staffing(it) } +
        (if (plan.activeSaturdayNight != null) listOf(Step.SaturdayNightStep) else emptyList()) + Step.Summary
    // indexOf gives -1 when the current step is not in the list; coercing it to 0 keeps the
    // progress dots, the back logic and the Next arithmetic in range.
    val stepIndex = steps.indexOf(step).coerceAtLeast(0)
    // Both week starts are taken from the current time on each composition and are passed on to
    // the hours editor, the summary and the save.
    val thisWeek = cal.weekStart(Instant.now())
    val nextWeek = cal.weekStart(1, thisWeek)
    // Total people across all roles for the active Saturday night, or 0 when there is none. It
    // gates the SaturdayNightStep and feeds the count line in saturdayNightStaffing.
    val satNightTotal = plan.activeSaturdayNight?.let { plan.saturdayNightHeadcount(it).values.sum() } ?: 0
    // Decides whether Next, or Create on the summary, is enabled. Hours needs at least one open
    // day. A staffing step needs at least one person on that shift. Saturday night needs at least
    // one person. The summary needs no save in progress and a fully staffed plan.
    val canNext = when (val s = step) {
        Step.Hours -> plan.openDayCount > 0
        Step.Shifts -> true
        is Step.Staffing -> plan.people(s.k) > 0
        Step.SaturdayNightStep -> satNightTotal > 0
        Step.Summary -> !busy && plan.isStaffed
    }

    // Back is ignored while saving. Otherwise it goes to the previous step, or cancels from the
    // first one; in EDIT mode the step index is always 0, so back always cancels there.
    BackHandler {
        if (busy) return@BackHandler
        if (stepIndex > 0) step = steps[stepIndex - 1] else onCancel()
    }

    // English is laid out left to right and any other language right to left. ShiftSplitTimeline
    // overrides this again for its own drawing.
    CompositionLocalProvider(LocalLayoutDirection provides if (english) LayoutDirection.Ltr else LayoutDirection.Rtl) {
        // The two inline remember calls supply the expanded-day and Saturday-night-editor states.
        // Because they sit at a fixed place in this composable, they keep their values across
        // recompositions.
        BusinessSetupWizardContent(
            mode, canSkip, stepIndex, steps, stepState, canNext, referenceHours, customDays, planState, errorState, historyState,
            remember { mutableStateOf<Int?>(null) }, remember { mutableStateOf(false) }, busyState, state, cal, english,
            thisWeek, nextWeek, names, roles, satNightTotal, scope, vm, onFinish, onCancel,
        ).Compose()
    }
    // Shows the current save error; dismissing it clears the state back to null.
    BizErrorAlert(error) { error = null }
}

private fun Instant.addingDays(days: Int, calendar: BusinessCalendar): Instant = calendar.addingDays(days, this)

/** Which weeks the save fills: this week, next week, weeks up to the filled-through horizon and the plan's early weeks. */
private fun weeksToFill(
    thisWeekStart: Instant,
    nextWeekStart: Instant,
    calendar: BusinessCalendar,
    previous: MutableState<List<ShiftSetupPlan>>,
    plan: MutableState<ShiftSetupPlan>,
    model: ManagerViewModel,
): List<Instant> {
    // Weeks are added in order: this week, next week, weeks up to the horizon, then the early
    // weeks recorded on the newest earlier plan.
    val weeks = mutableListOf<Instant>()
    // The newest earlier plan's filled-through week key, or null when there is no history. Only a
    // non-null horizon adds weeks past next week.
    val horizonKey = plans(previous).firstOrNull()?.filledThrough
    // With no history this defaults to true, so a first plan with auto-fill on counts as
    // auto-filled on both sides in includeWeek.
    val previousIsAuto = plans(previous).firstOrNull()?.isAutoFill ?: true

    // Fill the current week only when some plan already has shifts ahead and the week is included.
    val hasReturningStaff = listOf(currentPlan(plan)).plus(plans(previous)).any { 
        BusinessSetupService.hasShiftsAhead(it, model.business, thisWeekStart) 
    }
    
    // This week needs both conditions: some plan already has shifts ahead, and includeWeek accepts
    // the week through auto-fill or the horizon.
    if (hasReturningStaff && includeWeek(previousIsAuto, horizonKey, calendar, plan, thisWeekStart)) weeks += thisWeekStart

    // The next week is filled when auto-fill or the horizon covers it.
    if (includeWeek(previousIsAuto, horizonKey, calendar, plan, nextWeekStart)) weeks += nextWeekStart

    // Up to eight further weeks, as far as the filled-through horizon reaches.
    if (horizonKey != null) {
        // The cursor starts at next week and moves forward one week before each check, so the
        // candidates are the eight weeks after next week.
        var cursor = nextWeekStart
        repeat(8) {
            cursor = calendar.weekStart(1, cursor)
            // Week keys are compared as strings with <=, so this relies on their lexicographic
            // order. The loop does not stop at the first week past the horizon; it checks all
            // eight weeks and skips those beyond it.
            if (calendar.weekKey(cursor) <= horizonKey) weeks += cursor
        }
    }

    // Early weeks recorded on the previous plan that are not yet past.
    val currentKey = calendar.weekKey(thisWeekStart)
    (plans(previous).firstOrNull()?.earlyWeeks ?: emptyList()).filter { it >= currentKey }.forEach { wk -> calendar.weekStart(wk)?.let { if (it !in weeks) weeks += it } }

    // The list holds no duplicates: each week is added at most once above, and early weeks are
    // only added when they are not already present. An empty list is possible when neither
    // auto-fill nor a horizon applies.
    return weeks
}

/**
 * A week counts when both the current and the newest earlier plan auto-fill, or when its key is at
 * or before the horizon. For example, auto-fill on with no history gives true, because
 * previousIsAuto defaults to true. Auto-fill off with a null horizon gives false for every week.
 */
private fun includeWeek(previousIsAuto: Boolean, horizonKey: String?, calendar: BusinessCalendar, plan: MutableState<ShiftSetupPlan>, week: Instant) = 
    (currentPlan(plan).isAutoFill && previousIsAuto) || (horizonKey != null && calendar.weekKey(week) <= horizonKey)

/**
 * Starts an asynchronous save of the current plan. It marks the screen busy, works out the weeks,
 * calls BusinessSetupService.apply, and then either reports success through onFinish or stores a
 * mapped error. It reads the plan and history states at the moment the coroutine runs rather than
 * when it was called.
 */
private fun save(
    scope: CoroutineScope,
    isSaving: MutableState<Boolean>,
    model: ManagerViewModel,
    en: Boolean,
    onFinish: (BusinessSetupService.Outcome, Instant) -> Unit,
    thisWeekStart: Instant,
    nextWeekStart: Instant,
    calendar: BusinessCalendar,
    previous: MutableState<List<ShiftSetupPlan>>,
    plan: MutableState<ShiftSetupPlan>,
    error: MutableState<BusinessError?>,
) {
    // Set before the coroutine is launched, so the buttons and the back handler see the busy state
    // on the very next composition and a second tap cannot start another save.
    isSaving.value = true
    // Runs in the scope from rememberCoroutineScope, which is cancelled when the wizard leaves
    // composition.
    scope.launch {
        // Computed inside the coroutine from the current state values, so it uses the plan and
        // history as they are when the save starts.
        val weeks = weeksToFill(thisWeekStart, nextWeekStart, calendar, previous, plan, model)
        try {
            // apply receives the edited plan, the business, the chosen weeks, the language flag
            // and the earlier plans with the newest first.
            val outcome = BusinessSetupService.apply(
                currentPlan(plan),
                model.business,
                weeks,
                en,
                plans(previous)
            )
            // The screen opens on the week the outcome picks from the filled weeks; when it picks
            // none, this week's start is used instead.
            onFinish(outcome, outcome.weekToShow(weeks) ?: thisWeekStart)
        } catch (e: Exception) {
            // A new plan may already be stored; refresh the history from the cached business when it differs.
            BusinessCache.snapshot(model.businessID)?.business?.shiftPlan?.let { 
                // Equality with the first history entry decides whether the history needs
                // rebuilding; when there is no history, firstOrNull is null and any stored plan
                // differs.
                if (it != plans(previous).firstOrNull()) {
                    previous.value = BusinessSetupService.history(it)
                }
            }
            // The exception is turned into a BusinessError through SupabaseService.map; setting
            // the state makes BizErrorAlert show it.
            error.value = SupabaseService.map(e)
        } finally {
            // Runs on success, on failure and on cancellation, so the busy flag never stays set
            // after the coroutine ends.
            isSaving.value = false
        }
    }
}

/**
 * Copies the usual opening and closing minutes onto every open day that is not marked custom, all
 * within a single edit. For example, with customDays {5} and usual hours 540–1020, every other
 * open day gets open 540 and close 1020, while day 5 and all closed days keep what they had.
 */
private fun applyCommon(
    selectedDays: MutableState<Set<Int>>,
    hours: MutableState<OpeningHours>,
    plan: MutableState<ShiftSetupPlan>
) {
    // All the day updates and hoursChanged happen on one copy, so the state receives a single new
    // plan.
    edit(plan) {
        // Iterates over every day in the plan, not a fixed seven, so it follows the length of the
        // plan's day list.
        for (n in it.days.indices) {
            // Closed days are left alone, so reopening one later goes through the day toggle in
            // hoursContent instead.
            if (it.days[n].isOpen && n !in selectedDays.value) {
                it.days[n] = it.days[n].copy(open = hours.value.open, close = hours.value.close)
            }
        }
        // Called after the days change, inside the same edit, so the plan's derived data is
        // updated before the copy is stored.
        it.hoursChanged()
    }
}

/** A shared setup-screen header block. */
@Composable
fun header(icon: ImageVector, title: String, subtitle: String) {
    // Every wizard step opens with this block: a gold icon in a 54dp tinted circle, a 26sp serif
    // title and a subtitle at 60% opacity, spaced 8dp apart.
    Column(
        modifier = Modifier.padding(bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .size(54.dp)
                .background(Palette.gold.copy(alpha = 0.14f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = Palette.gold)
        }
        Text(
            text = title,
            color = Palette.ivory,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif
        )
        Text(
            text = subtitle,
            color = Palette.ivory.copy(alpha = 0.6f),
            fontSize = 14.sp
        )
    }
}

// The shifts step of the business setup wizard: shift count, split timeline,
// per-shift reinforcement and headcount editors, and the summary of days and
// saturday night.
@Composable
private fun shiftsContent(
    state: ClockState,
    planState: MutableState<ShiftSetupPlan>,
    compact: Boolean,
    mode: SetupMode,
    calendar: BusinessCalendar,
    instant: Instant,
    roles: List<String>,
    labels: List<String>,
) {
    // Read through the state delegate, so any edit recomposes this section with the new plan.
    val plan by planState
    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        // The picker offers one to three shifts. Choosing the count that is already set is
        // ignored, so no new plan copy is made.
        BizSegmented(
            options = listOf(1 to state.s("משמרת אחת", "One"), 2 to state.s("שתיים", "Two"), 3 to state.s("שלוש", "Three")),
            selected = plan.shiftCount,
            onSelect = { count ->
                if (count != plan.shiftCount) edit(planState) { it.setShiftCount(count) }
            },
        )

        // The bar shows the reference day. Dragging a marker reports its index and the minute
        // under the finger, and setSplit stores that minute on a copy of the plan. The language
        // flag arrives here under the name compact.
        ShiftSplitTimeline(
            hours = plan.reference,
            splits = plan.splits,
            names = labels,
            en = compact,
            onMove = { index, minutes ->
                edit(planState) { it.setSplit(index, minutes) }
            },
        )

        // Per segment: an optional reinforcement — an arrival time later in
        // the shift plus how many of each role.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // One card per shift, in index order, each with its reference time range, its duration
            // and its reinforcement controls.
            for (index in 0 until plan.shiftCount) {
                // A pair of start and end minutes counted from midnight. The end can pass 1440
                // when a shift runs past midnight, which is why later checks reduce times modulo
                // 1440.
                val segment = plan.referenceSegment(index)
                // null when the shift has no reinforcement; this decides both the switch position
                // and whether the editors below appear.
                val reinforcement = plan.reinforcement(index)
                Column(
                    modifier = Modifier.fillMaxWidth().appCard(12, padding = 0).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Box(
                            Modifier.size(10.dp).background(shiftColor(index), CircleShape),
                        )
                        Text(
                            labels[index],
                            color = Palette.ivory,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f),
                        )
                        // Times are shown through LTRText so a range such as 08:00–16:00 keeps its
                        // order inside right-to-left text.
                        LTRText(
                            "${ShiftSetupPlan.clock(segment.first)}–${ShiftSetupPlan.clock(segment.second)}",
                            size = 15,
                            weight = FontWeight.SemiBold,
                            color = Palette.goldSoft,
                        )
                        // The duration is the segment length in minutes divided by 60; a
                        // 480-minute shift shows as 8 hours, formatted by DurationFormat.hours.
                        Text(
                            DurationFormat.hours((segment.second - segment.first) / 60.0, compact),
                            color = Palette.ivory.copy(alpha = 0.5f),
                            fontSize = 12.sp,
                        )
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(verticalArrangement = Arrangement.Top, modifier = Modifier.weight(1f)) {
                            Text(
                                state.s("תגבור", "Reinforcement"),
                                color = Palette.ivory,
                                fontSize = 14.sp,
                            )
                            Text(
                                state.s(
                                    "עובדים יכולים להירשם להצטרף מאוחר יותר ועד סוף המשמרת",
                                    "People can sign up to join later, until the end of the shift",
                                ),
                                color = Palette.soft(0.5f),
                                fontSize = 11.sp,
                            )
                        }
                        // The switch is on exactly when the shift has a reinforcement. Turning it
                        // on builds a default reinforcement, and turning it off clears the
                        // reinforcement for that index.
                        GoldSwitch(
                            checked = reinforcement != null,
                            onCheckedChange = { on ->
                                edit(planState) { p ->
                                    if (on) {
                                        // default: reinforcement near the midpoint, one of the first role
                                        val midpoint = segment.first + (segment.second - segment.first) / 2
                                        // Takes the midpoint, rounds it down to a half hour, and
                                        // keeps it at least 30 minutes after the start and at most
                                        // 30 minutes before the end. For 480..960 the midpoint 720
                                        // stays 720. For 1320..1800 the midpoint 1560 is stored as
                                        // 1560 % 1440 = 120.
                                        val from = (midpoint / 30 * 30).coerceAtLeast(segment.first + 30)
                                            .coerceAtMost(segment.second - 30)
                                        // The default asks for one person of the first role, or
                                        // for no one when the business has no roles.
                                        p.setReinforcement(
                                            PlanReinforcement(index, from % 1440, roles.firstOrNull()?.let { mapOf(it to 1) } ?: emptyMap()),
                                            index,
                                        )
                                    } else {
                                        // Passing null for this index removes the reinforcement
                                        // from the copy.
                                        p.setReinforcement(null, index)
                                    }
                                }
                            },
                        )
                    }
                    if (reinforcement != null) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                state.s("מתחילים ב-", "Starts at"),
                                color = Palette.soft(0.6f),
                                fontSize = 12.sp,
                            )
                            // The field shows the stored start as a minute within the day; any
                            // edited value is stored modulo 1440, so it always lies between 0 and
                            // 1439.
                            MinuteField(
                                minutes = reinforcement.from % 1440,
                                onChange = { minute ->
                                    edit(planState) { p -> p.setReinforcement(reinforcement.copy(from = minute % 1440), index) }
                                },
                                size = 16,
                            )
                        }
                        // shift the start into the segment's day range before checking it lies inside
                        val from = (reinforcement.from % 1440).let { if (it < segment.first % 1440 && segment.second > 1440) it + 1440 else it }
                            .let { if (segment.first >= 1440) it + 1440 else it }
                        // The stored minute is first moved into the segment's own range: it gains
                        // 1440 when the shift crosses midnight and the minute falls before the
                        // start's time of day, and again when the segment itself starts after
                        // midnight. For 1320..1800, a start of 120 becomes 1560, which lies
                        // inside. Both ends are exclusive, so a start exactly at the shift start
                        // or end shows the warning. The value is still kept.
                        if (from <= segment.first || from >= segment.second) {
                            Text(
                                state.s("השעה צריכה להיות בתוך המשמרת", "The time has to be inside the shift"),
                                color = Palette.red,
                                fontSize = 12.sp,
                            )
                        }
                        // One row per role. A role missing from the reinforcement's map shows as
                        // 0, and a change replaces only that role's count while the other roles
                        // keep theirs.
                        for (role in roles) {
                            val count = reinforcement.headcount[role] ?: 0
                            ShiftEditorHeadcountRow(
                                role = role,
                                roles = roles,
                                count = count,
                                onCount = { next ->
                                    edit(planState) { p ->
                                        p.setReinforcement(
                                            reinforcement.copy(headcount = reinforcement.headcount + (role to next)),
                                            index,
                                        )
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }

        // summary of the days whose hours differ from the reference, and saturday night
        run {
            // Builds one text line per open day whose hours differ from the reference, followed by
            // one line for an active Saturday night.
            val lines = buildList {
                for (day in plan.days.indices) {
                    val hours = plan.days[day]
                    // Closed days, and days equal to the reference, produce no line; when nothing
                    // differs and there is no active night, the box below is not shown.
                    if (hours.isOpen && hours != plan.reference) {
                        // The shifts this day's hours would get. An empty result is written as no
                        // shifts, for example when the day is too short for any segment.
                        val segments = plan.segments(hours)
                        // The weekday name comes from the actual date of that weekday in the week
                        // containing instant, so it follows the calendar's own week layout.
                        val name = calendar.weekdayName(
                            dayDate(calendar, instant, day),
                            compact,
                        )
                        add(
                            "$name: " + (
                                if (segments.isEmpty()) {
                                    state.s("בלי משמרות", "no shifts")
                                } else {
                                    // Segments are joined with a middle dot. Each one is a shift
                                    // label followed by its time range wrapped by BidiText.ltr, so
                                    // the times read left to right even inside right-to-left text.
                                    segments.joinToString(" · ") { segment ->
                                        "${labels[segment.index]} ${BidiText.ltr(
                                            "${ShiftSetupPlan.clock(segment.start)}–${ShiftSetupPlan.clock(segment.end)}",
                                        )}"
                                    }
                                }
                                ),
                        )
                    }
                }
                // The Saturday-night line shows the night's open and extended-close times. Its
                // closing phrase is chosen by mode: in EDIT mode it points to the staffing section
                // lower on the same page, and otherwise it points to the next step.
                plan.activeSaturdayNight?.let { night ->
                    add(
                        "${SaturdayNight.title(compact)}: " +
                            BidiText.ltr("${ShiftSetupPlan.clock(night.hours.open)}–${ShiftSetupPlan.clock(night.hours.extendedClose)}") +
                            " · " + state.s(
                                "כמה עובדים — למטה",
                                "how many people — below",
                            ).let { if (mode == SetupMode.EDIT) it else state.s("כמה עובדים — בשלב הבא", "how many people — next") },
                    )
                }
            }
            // The box is drawn only when at least one line was produced.
            if (lines.isNotEmpty()) {
                Column(
                    modifier = Modifier.fillMaxWidth().background(Palette.fill(0.04f), RoundedCornerShape(12.dp)).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Icon(Icons.Default.Info, null, tint = Palette.ivory.copy(alpha = 0.7f), modifier = Modifier.size(14.dp))
                        Text(
                            state.s("ימים עם שעות אחרות", "Days with other hours"),
                            color = Palette.ivory.copy(alpha = 0.7f),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    for (line in lines) {
                        Text(line, color = Palette.ivory.copy(alpha = 0.55f), fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

// Staffing section of the business setup wizard for shift [k]: the time range,
// the headcount rows per role, and the line that says how many people work the
// shift, with a shortcut to copy the previous shift's headcounts.
@Composable
internal fun staffingContent(
    planState: MutableState<ShiftSetupPlan>,
    use24h: Boolean,
    roles: List<String>,
    state: ClockState,
    shiftNames: List<String>,
    k: Int,
) {
    // Read through the delegate, so a headcount change recomposes the rows and the total.
    val plan by planState
    // The reference segment of shift k, given as start and end minutes; the end may pass 1440 for
    // a shift that runs past midnight.
    val seg = plan.referenceSegment(k)
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Box(
                Modifier
                    .size(9.dp)
                    .background(shiftColor(k), CircleShape)
            )
            // Positional arguments: the range text, a size of 17, a semibold weight and the
            // goldSoft color.
            LTRText(
                "${ShiftSetupPlan.clock(seg.first)}–${ShiftSetupPlan.clock(seg.second)}",
                17, FontWeight.SemiBold, Palette.goldSoft,
            )
            // The shift length in minutes divided by 60, formatted with the flag received as
            // use24h.
            Text(
                DurationFormat.hours((seg.second - seg.first) / 60.0, use24h),
                color = Palette.ivory.copy(0.5f), fontSize = 12.sp,
            )
        }
        BizCard(padding = 6) {
            // One headcount row per role. A missing map or role shows 0. A change replaces that
            // role's entry in headcounts[k] with a new map, so the other roles keep their counts.
            roles.forEachIndexed { ri, role ->
                ShiftEditorHeadcountRow(
                    role = role,
                    roles = roles,
                    count = plan.headcounts.getOrNull(k)?.get(role) ?: 0,
                ) { n -> edit(planState) { headcounts[k] = headcounts[k] + (role to n) } }
                // A divider goes between rows but not after the last one, so n roles get n - 1
                // dividers.
                if (ri < roles.size - 1) Hairline(10)
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The count shown here is the same plan.people(k) that enables Next on this step; it
            // is drawn red at 0 to match the disabled button.
            val total = plan.people(k)
            Text(
                state.s(
                    if (total == 1) "עובד אחד במשמרת" else "$total עובדים במשמרת",
                    if (total == 1) "1 person on this shift" else "$total people on this shift",
                ),
                modifier = Modifier.weight(1f),
                color = if (total > 0) Palette.gold else Palette.red,
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
            // Only shifts after the first offer this shortcut. It copies the whole headcount map
            // of the shift before, replacing the current one.
            if (k > 0) {
                val same = state.s(
                    "כמו במשמרת ${shiftNames[k - 1]}",
                    "Same as ${shiftNames[k - 1].lowercase()}",
                )
                Text(
                    same,
                    modifier = Modifier.clickable {
                        // Assigns shift k the same map object as shift k - 1. Later edits through
                        // the rows build a new map with +, so the earlier shift's map is not
                        // changed by them.
                        edit(planState) { headcounts[k] = headcounts[k - 1] }
                    },
                    color = Palette.gold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Staffing editor for the active Saturday night. It shows the night's hours and duration, one
 * headcount row per role, the total, and a shortcut that copies the headcounts of the shift whose
 * index the plan assigns to the night. It draws nothing when there is no active night.
 */
@Composable
private fun saturdayNightStaffing(
    editor: MutableState<ShiftSetupPlan>,
    hebrew: Boolean,
    roles: List<String>,
    clockState: ClockState,
    personCount: Int,
    names: List<String>,
) {
    // Without an active Saturday night the function returns before drawing anything.
    val night = editor.value.activeSaturdayNight ?: return
    // The shift index the plan links to this night. It picks the icon color and the shift whose
    // name and headcounts the copy shortcut uses.
    val index = editor.value.saturdayNightIndex(night)
    // The night's current headcount per role as the plan reports it; a role missing from it shows
    // as 0 below.
    val counts = editor.value.saturdayNightHeadcount(night)
    val dark = shiftColor(index)
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.NightsStay, null, Modifier.size(14.dp), tint = dark)
            LTRText(
                "${ShiftSetupPlan.clock(night.hours.open)}–${ShiftSetupPlan.clock(night.hours.extendedClose)}",
                size = 17, weight = FontWeight.SemiBold, color = Palette.goldSoft,
            )
            // The night's duration in minutes divided by 60, formatted with the flag that arrives
            // as hebrew.
            Text(DurationFormat.hours(night.hours.duration / 60.0, hebrew), color = Palette.ivory.copy(alpha = 0.5f), fontSize = 12.sp)
        }
        BizCard(padding = 6) {
            // Each change rebuilds the night's headcount from saturdayNightHeadcount for the night
            // captured during this composition, with one role's count replaced, and stores it on a
            // copy of the plan.
            roles.forEachIndexed { i, role ->
                ShiftEditorHeadcountRow(role, roles, counts[role] ?: 0) { count2 ->
                    edit(editor) {
                        saturdayNight = saturdayNight?.copy(headcount = saturdayNightHeadcount(night) + (role to count2))
                    }
                }
                // Dividers go only between roles, never after the last one.
                if (i < roles.size - 1) Hairline(10)
            }
        }
        // personCount is the total computed by the wizard, the same one that gates the
        // SaturdayNightStep; it is drawn red at 0.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(
                clockState.s(
                    if (personCount == 1) "עובד אחד במוצאי שבת" else "$personCount עובדים במוצאי שבת",
                    if (personCount == 1) "1 person on Saturday night" else "$personCount people on Saturday night",
                ),
                color = (if (personCount > 0) Palette.gold else Palette.red),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            // Copies the headcounts of the shift at this index onto the Saturday night.
            Text(
                clockState.s("כמו במשמרת ${names[index]}", "Same as ${names[index].lowercase()}"),
                color = Palette.gold,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable {
                    // Copies the headcount map of the linked shift onto the night. The copy is
                    // made only when saturdayNight is non-null, which the wizard's setup ensures.
                    edit(editor) { saturdayNight = saturdayNight?.copy(headcount = headcounts[index]) }
                },
            )
        }
    }
}

private fun backOrFinish(state: SetupMode, index: Int, steps: List<Step>, finishBlocked: Boolean, onFinish: () -> Unit, step: MutableState<Step>, done: MutableState<Boolean>) {
    when {
        state == SetupMode.FIRST_RUN && index > 0 -> step.value = steps[index - 1]
        finishBlocked || done.value -> return
        else -> onFinish()
    }
}

// Draws a day's split bar with its shaded segments, draggable markers and time labels.
@Composable
fun ShiftSplitTimeline(
    hours: OpeningHours,
    splits: List<Int>,
    names: List<String>,
    en: Boolean,
    interactive: Boolean = true,
    onMove: (Int, Int) -> Unit,
) {
    // The timeline mirrors itself for any language other than English, through splitX and
    // minuteAt.
    val rtl = !en
    // Starts at 1 instead of 0 so the position maths has a non-zero width before the first size
    // report; onSizeChanged then sets the real pixel width.
    var width by remember { mutableStateOf(1f) }
    // Index of the split marker being dragged, or null. It enlarges that marker's knob and routes
    // move events to it.
    var dragging by remember { mutableStateOf<Int?>(null) }
    // The drag handler reads the newest splits through this state, so the gesture does not have to
    // restart after each move.
    val currentSplits by rememberUpdatedState(splits)
    val density = LocalDensity.current
    // The boundaries in minutes: the opening time, each split, then the extended closing time. n
    // splits give n + 1 segments, each lying between two neighbouring cuts.
    val cuts = listOf(hours.open) + splits + listOf(hours.extendedClose)
    // Room above the track for the split time chips.
    val topPad = 30.dp
    // Height of the drawn track and the vertical reference for the markers and knobs.
    val trackHeight = 72.dp

    // Layout is forced left to right so every x offset counts from the left edge; the mirroring
    // for right-to-left text is done only in splitX and minuteAt.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
    // Gives access to toPx and toDp for turning offsets and sizes between pixels and dp.
    with(density) {
    // Total height is the chip area, the track, and 64dp for the labels and the open and close
    // times below.
    Box(
        Modifier
            .fillMaxWidth()
            .height(topPad + trackHeight + 64.dp)
            .onSizeChanged { width = it.width.toFloat() }
            .then(
                if (interactive) Modifier.pointerInput(hours, rtl, width) {
                    // The splits are read through currentSplits, so a move does not restart the
                    // gesture and the markers are hit-tested at their current positions.
                    detectDragGestures(
                        onDragStart = { start ->
                            dragging = currentSplits.indices.minByOrNull { abs(splitX(hours, rtl, currentSplits[it], width) - start.x) }
                        },
                        onDragEnd = { dragging = null },
                        onDragCancel = { dragging = null },
                    ) { change, _ ->
                        change.consume()
                        // While a marker is held, each move converts the pointer's x into a minute
                        // and reports it with the marker's index; with no marker held, nothing is
                        // reported.
                        dragging?.let { onMove(it, minuteAt(rtl, hours, change.position.x, width)) }
                    }
                } else Modifier,
            ),
    ) {
        // The track is drawn below the chip area and clipped to rounded corners, so the segment
        // shading and the bars stay inside the rounded shape.
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(trackHeight)
                .offset(y = topPad)
                .clip(RoundedCornerShape(18.dp)),
        ) {
            // A faint rounded background covers the whole track before the segments are shaded.
            drawRoundRect(color = Palette.fill(0.05f), cornerRadius = CornerRadius(18.dp.toPx()))
            // Each segment is shaded in its shift color. min and abs keep the rectangle's width
            // positive when right-to-left mapping puts the segment's end to the left of its start.
            for (s in 0 until cuts.size - 1) {
                val xa = splitX(hours, rtl, cuts[s], size.width)
                val xb = splitX(hours, rtl, cuts[s + 1], size.width)
                drawRect(
                    color = shiftColor(s).copy(alpha = 0.10f),
                    topLeft = Offset(min(xa, xb), 0f),
                    size = Size(abs(xb - xa), size.height),
                )
            }
            // Decorative bars are placed every 5dp across the track.
            val tick = 5.dp.toPx()
            // The number of bars that fit in the width; for a 300px track with 15px ticks, that is
            // 20 bars.
            val count = (size.width / tick).toInt()
            for (i in 0 until count) {
                // Each bar sits in the middle of its tick slot.
                val x = (i + 0.5f) * tick
                // The minute under the bar, mirrored the same way as the markers, so a bar's color
                // matches the segment it lies in.
                val minute = minuteAt(rtl, hours, x, size.width)
                // Counts the splits at or before the minute, which is the index of the segment the
                // bar falls in.
                val seg = segment(splits, minute)
                // A fixed wave made from three sines of the bar index. The weights 0.55, 0.30 and
                // 0.15 add up to 1, so the absolute sum lies between 0 and 1 and amp lies between
                // 0.18 and 0.80 of the track height.
                val amp = 0.18f + 0.62f * abs(
                    sin(i * 0.47) * 0.55 +
                        sin(i * 1.31 + 1.2) * 0.30 +
                        sin(i * 0.13) * 0.15,
                ).toFloat()
                // Bar height in pixels for this amplitude.
                val h = size.height * amp
                // Every bar is 2.6dp wide.
                val w = 2.6f.dp.toPx()
                // Bars are centred vertically and have fully rounded ends, since the corner radius
                // is half their width.
                drawRoundRect(
                    color = shiftColor(seg).copy(alpha = 0.80f),
                    topLeft = Offset(x - w / 2, (size.height - h) / 2),
                    size = Size(w, h),
                    cornerRadius = CornerRadius(w / 2),
                )
            }
        }

        // Each split gets a vertical line, a circular knob and a time chip above the track.
        for ((j, s) in splits.withIndex()) {
            val x = splitX(hours, rtl, s, width)
            val xDp = x.toDp()
            // The dragged marker's knob grows from 28dp to 34dp.
            val active = dragging == j
            // A 2dp line centred on the split's x, reaching 4dp above and below the track.
            Box(
                Modifier
                    .offset(x = xDp - 1.dp, y = topPad - 4.dp)
                    .width(2.dp)
                    .height(trackHeight + 8.dp)
                    .background(Palette.ivory),
            )
            // The knob size is chosen per marker and centred on the track's vertical middle.
            val knob = if (active) 34.dp else 28.dp
            Box(
                Modifier
                    .offset(x = xDp - knob / 2, y = topPad + trackHeight / 2 - knob / 2)
                    .size(knob)
                    .background(Palette.ivory, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.SwapHoriz,
                    contentDescription = null,
                    tint = Palette.ink,
                    modifier = Modifier.size(14.dp),
                )
            }

            // Half of a 52dp region, used to keep chips away from the edges.
            val chipHalf = 26.dp.toPx()
            // The chip's centre is clamped into the width so the label is not cut off at either
            // end. maxOf keeps the upper bound at or above the lower one, so coerceIn still works
            // on a track narrower than 52dp.
            val chipX = x.coerceIn(chipHalf, maxOf(chipHalf, width - chipHalf)).toDp()
            // The 48dp chip is offset by half its width from the clamped centre.
            Text(
                ShiftSetupPlan.clock(s),
                Modifier
                    .offset(x = chipX - 24.dp, y = 0.dp)
                    .width(48.dp)
                    .background(Palette.ivory, CircleShape)
                    .padding(vertical = 2.dp),
                color = Palette.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }

        // Below the track, each segment gets its shift name and duration centred between its two
        // cuts.
        for (s in 0 until cuts.size - 1) {
            val xa = splitX(hours, rtl, cuts[s], width)
            val xb = splitX(hours, rtl, cuts[s + 1], width)
            // The label column is the segment's width minus 6dp, but never less than 40dp; short
            // segments therefore get labels wider than the segment itself.
            val segW = maxOf(40.dp.toPx(), abs(xb - xa) - 6.dp.toPx()).toDp()
            // Centre point of the segment, computed from the unordered edge positions, so it works
            // in both directions.
            val midX = ((xa + xb) / 2f).toDp()
            Column(
                Modifier
                    .offset(x = midX - segW / 2f, y = topPad + trackHeight + 8.dp)
                    .width(segW),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A segment with no matching name shows an empty label.
                Text(names.getOrElse(s) { "" }, color = shiftColor(s), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // The segment length is the difference between its two cuts in minutes, divided by
                // 60.
                Text(
                    DurationFormat.hours((cuts[s + 1] - cuts[s]) / 60.0, en),
                    color = Palette.ivory.copy(alpha = 0.55f),
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            }
        }

        // The opening time sits at the start of the bar: bottom left for left-to-right, bottom
        // right when mirrored.
        Text(
            ShiftSetupPlan.clock(hours.open),
            Modifier.align(if (rtl) Alignment.BottomEnd else Alignment.BottomStart).padding(horizontal = 4.dp),
            color = Palette.ivory.copy(alpha = 0.5f),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The extended closing time sits at the opposite end from the opening time.
        Text(
            ShiftSetupPlan.clock(hours.extendedClose),
            Modifier.align(if (rtl) Alignment.BottomStart else Alignment.BottomEnd).padding(horizontal = 4.dp),
            color = Palette.ivory.copy(alpha = 0.5f),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
    }
    }
}

// Horizontal position of a minute on the shift split timeline, mirrored for right-to-left layouts.
internal fun splitX(hours: OpeningHours, rtl: Boolean, minute: Int, width: Float): Float {
    // The minute's share of the opening span. max(1, duration) avoids a division by zero for an
    // empty span. With open 480, duration 480 and width 1000, minute 600 gives 0.25, which is
    // 250px left to right and 750px when mirrored.
    val fraction = (minute - hours.open).toFloat() / max(1, hours.duration)
    // Mirroring measures the fraction from the right edge instead of the left.
    return if (rtl) width * (1f - fraction) else width * fraction
}

// Minute of the opening hours under a horizontal position on the timeline.
internal fun minuteAt(rtl: Boolean, hours: OpeningHours, x: Float, width: Float): Int {
    // The inverse of splitX. The fraction is read from the right edge when mirrored. With open
    // 480, duration 480, width 1000 and mirroring, x = 750 gives 0.25, which is minute 600.
    val fraction = if (rtl) (width - x) / width else x / width
    // Clamping keeps a drag past either end at the opening minute or at open + duration, and the
    // minute is rounded to the nearest whole number.
    return hours.open + (fraction.coerceIn(0f, 1f) * hours.duration).roundToInt()
}

// Index of the segment a minute falls into: the number of boundaries at or before it.
private fun segment(boundaries: List<Int>, minute: Int): Int =
    boundaries.count { it <= minute }

/**
 * The setup screen's content. In edit mode it is one page with the opening hours,
 * the weekly shifts, their staffing, holidays and whether the weeks build
 * themselves; otherwise it walks through the wizard one step at a time.
 */
private class BusinessSetupWizardContent(
    private val mode: SetupMode,
    private val onboarding: Boolean,
    private val stepIndex: Int,
    private val steps: List<Step>,
    private val step: MutableState<Step>,
    private val canContinue: Boolean,
    private val common: MutableState<OpeningHours>,
    private val customDays: MutableState<Set<Int>>,
    private val plan: MutableState<ShiftSetupPlan>,
    private val error: MutableState<BusinessError?>,
    private val previous: MutableState<List<ShiftSetupPlan>>,
    private val expandedDay: MutableState<Int?>,
    private val expandedSN: MutableState<Boolean>,
    private val isSaving: MutableState<Boolean>,
    private val state: ClockState,
    private val cal: BusinessCalendar,
    private val en: Boolean,
    private val thisWeekStart: Instant,
    private val nextWeekStart: Instant,
    private val names: List<String>,
    private val roles: List<String>,
    private val snPeople: Int,
    private val scope: CoroutineScope,
    private val vm: ManagerViewModel,
    private val onFinish: (BusinessSetupService.Outcome, Instant) -> Unit,
    private val onCancel: () -> Unit,
) {
    /**
     * Draws the whole screen over the app background. The EDIT branch is a top bar, one scrolling
     * page of sections and a Save button. The other branch is a top bar with progress dots, the
     * current step's content and a footer with Back and Next or Create.
     */
    @Composable
    fun Compose() {
        // Fills the screen with the ink color, then draws the shared background above it.
        Box(Modifier.fillMaxSize().background(Palette.ink)) {
            AppBackground()
            // Keeps the content clear of the status and navigation bars.
            Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
                // EDIT mode shows every section at once; the step state is not used for navigation
                // here.
                if (mode == SetupMode.EDIT) {
                    // Edit the standing shifts: one scrollable page.
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Cancel is disabled while a save is running, so the screen cannot close
                        // in the middle of a save.
                        Text(
                            state.s("ביטול", "Cancel"),
                            color = Palette.gold,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.clickable(enabled = !isSaving.value, onClick = onCancel),
                        )
                        Text(
                            state.s("המשמרות הקבועות", "Standing shifts"),
                            color = Palette.ivory,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.weight(1f),
                        )
                        // A fixed spacer on the trailing side roughly balances the Cancel link, so
                        // the title stays near the centre.
                        Spacer(Modifier.width(50.dp))
                    }
                    // The sections scroll while the Save button below them stays in place.
                    Column(
                        Modifier.weight(1f).verticalScroll(rememberScrollState())
                            .padding(horizontal = 20.dp).padding(top = 4.dp, bottom = 30.dp),
                        verticalArrangement = Arrangement.spacedBy(26.dp),
                    ) {
                        Text(
                            state.s(
                                "כך נבנה כל שבוע: שעות הפעילות, כמה משמרות ביום וכמה עובדים בכל אחת. שינוי כאן חל על השבועות הבאים.",
                                "How every week is built: opening hours, shifts a day and people per shift. Changes here apply to the coming weeks.",
                            ),
                            color = Palette.ivory.copy(alpha = 0.6f),
                            fontSize = 14.sp,
                        )

                        // Opening hours.
                        Column(
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            BizSectionHeader(state.s("שעות פעילות", "OPENING HOURS"))
                            // The same hours editor as the wizard's first step, sharing the
                            // usual-hours, custom-days and expansion states.
                            hoursContent(state, common, customDays, plan, expandedDay, cal, en, thisWeekStart, expandedSN)
                        }

                        // The shifts and where each one starts.
                        Column(
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            BizSectionHeader(
                                state.s("משמרות ביום", "SHIFTS A DAY"),
                                state.s("גרור את הידית כדי להזיז את שעת ההחלפה", "Drag the handle to move the change-over time"),
                            )
                            // The same shift editor as the wizard's Shifts step; in EDIT mode its
                            // summary points to the staffing sections lower on this page.
                            shiftsContent(state, plan, en, mode, cal, thisWeekStart, roles, names)
                        }

                        // How many people on each shift.
                        for (k in 0 until plan.value.shiftCount) {
                            // One staffing section per shift, following the plan's current shift
                            // count.
                            Column(
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                BizSectionHeader(
                                    state.s("עובדים במשמרת ${names[k]}", "PEOPLE ON THE ${names[k].uppercase()} SHIFT"),
                                )
                                // The staffing editor for shift k, identical to the wizard's
                                // staffing step.
                                staffingContent(plan, en, roles, state, names, k)
                            }
                        }

                        // Saturday night gets its own staffing when it's active.
                        if (plan.value.activeSaturdayNight != null) {
                            // The Saturday-night section appears only while the plan has an active
                            // night.
                            Column(
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                BizSectionHeader(state.s("עובדים במוצאי שבת", "PEOPLE ON SATURDAY NIGHT"))
                                // snPeople is the total the wizard computed for the night.
                                saturdayNightStaffing(plan, en, roles, state, snPeople, names)
                            }
                        }

                        // Holidays.
                        Column(
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // A snapshot of the rules for this composition; each toggle writes
                            // holidays from a copy of holidayRules with one flag changed.
                            val hr = plan.value.holidayRules
                            BizSectionHeader(
                                state.s("חגים", "HOLIDAYS"),
                                state.s("לפי הלוח העברי, מתעדכן לבד כל שנה", "From the Hebrew calendar, updated by itself every year"),
                            )
                            // Toggles the first flag; the eve toggle below appears only while this
                            // one is on.
                            BizToggleRow(
                                state.s("סגור ביום טוב", "Closed on Yom Tov"),
                                state.s(
                                    "ראש השנה, יום כיפור, סוכות, שמיני עצרת, פסח ושבועות, כמו שבת. מוצאי חג לפי משמרת מוצאי שבת.",
                                    "Rosh Hashanah, Yom Kippur, Sukkot, Shemini Atzeret, Passover and Shavuot, like Shabbat. The evening after follows the Saturday-night shift.",
                                ),
                                hr.yomTovClosed,
                            ) { value -> edit(plan) { holidays = holidayRules.copy(yomTovClosed = value) } }
                            // The eve-of-holiday option is hidden while the first flag is off, but
                            // its stored value is kept.
                            if (hr.yomTovClosed) {
                                BizToggleRow(
                                    state.s("ערב חג סגור", "Closed on the eve of a holiday"),
                                    state.s("כבוי: ערב חג עובד לפי השעות של יום שישי", "Off: the eve works Friday's hours"),
                                    hr.erevChagClosed,
                                ) { value -> edit(plan) { holidays = holidayRules.copy(erevChagClosed = value) } }
                            }
                            // Independent of the two flags above.
                            BizToggleRow(
                                state.s("סגור בחול המועד", "Closed during Chol HaMoed"),
                                state.s("סוכות ופסח. כבוי: ימים רגילים", "Sukkot and Passover. Off: ordinary days"),
                                hr.cholHamoedClosed,
                            ) { value -> edit(plan) { holidays = holidayRules.copy(cholHamoedClosed = value) } }
                            Text(
                                state.s(
                                    "כל תאריך אפשר לשנות בנפרד מהלוח: לוחצים על היום ובוחרים אם עובדים, אילו משמרות ובאיזו שעה. יום השואה, יום הזיכרון, יום העצמאות ושאר ימי השנה מסומנים בלוח ולא משנים כלום בלי החלטה שלך.",
                                    "Any date can be changed on its own from the planner: tap the day and choose whether you work, which shifts and at what time. Holocaust Remembrance Day, Memorial Day, Independence Day and the rest of the year are marked on the board and change nothing unless you decide.",
                                ),
                                color = Palette.soft(0.45f),
                                fontSize = 12.sp,
                            )
                        }

                        // Weeks appear on their own from the standing shifts.
                        Column(
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Shows the auto-fill switch with an explanation that depends on its
                            // state.
                            BizSectionHeader(state.s("שבועות אוטומטיים", "AUTOMATIC WEEKS"))
                            // Sets the plan's autoFill, which feeds includeWeek through
                            // isAutoFill.
                            BizToggleRow(
                                state.s("צור כל שבוע אוטומטית", "Create every week automatically"),
                                state.s("השבוע הבא נוצר לבד לפי המשמרות האלה, כטיוטה", "Next week is made from these shifts by itself, as a draft"),
                                plan.value.isAutoFill,
                            ) { value -> edit(plan) { autoFill = value } }
                            // The explanation is chosen from the current auto-fill value.
                            Text(
                                if (plan.value.isAutoFill) state.s(
                                    "השינוי חל מהיום על השבועות שעוד לא פורסמו. שבוע שפורסם, או משמרת שיש בה עובדים או שערכת, נשארים כמו שהם, ולא נוספת משמרת כפולה לידם. אותם עורכים בלוח.",
                                    "Changes apply from today to weeks that aren't published yet. Published weeks, and shifts that are staffed or that you edited, stay as they are, with no second shift added next to them. Edit those in the planner.",
                                ) else state.s(
                                    "שבועות חדשים לא ייווצרו לבד (שבועות שכבר נוצרו כן יתעדכנו). אפשר למלא שבוע בלחיצה מהלוח: ״מלא לפי המשמרות הקבועות״.",
                                    "New weeks won't be created by themselves (weeks already created still follow the change). Fill a week in one tap from the planner: \"Fill from the standing shifts\".",
                                ),
                                color = Palette.soft(0.45f),
                                fontSize = 12.sp,
                            )
                        }
                    }

                    Box(Modifier.padding(horizontal = 20.dp, vertical = 10.dp)) {
                        // Arguments are the label, the icon, the loading flag and the enabled
                        // flag. The button is enabled only when no save is running, the plan is
                        // staffed and at least one day is open.
                        BizPrimaryButton(
                            state.s("שמור שינויים", "Save changes"),
                            Icons.Default.Check,
                            isSaving.value,
                            !isSaving.value && plan.value.isStaffed && plan.value.openDayCount > 0,
                        ) {
                            // Saves with the page's states; success goes to onFinish and failure
                            // to the error state.
                            save(
                                scope,
                                isSaving,
                                vm,
                                en,
                                onFinish,
                                thisWeekStart,
                                nextWeekStart,
                                cal,
                                previous,
                                plan,
                                error,
                            )
                        }
                    }

                } else {
                    // Top bar: a Cancel link or a spacer, the progress dots and a counter.
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The flag named onboarding comes from canSkip. When it is true the Cancel
                        // link is replaced by a 44dp spacer.
                        if (!onboarding) {
                            Text(
                                state.s("ביטול", "Cancel"),
                                color = Palette.ivory.copy(alpha = 0.7f),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.clickable(enabled = !isSaving.value, onClick = onCancel),
                            )
                        } else {
                            Spacer(Modifier.width(44.dp))
                        }
                        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.Top) {
                            // One dot per step. The current one is 18dp wide and the others 7dp;
                            // dots up to and including the current step are gold.
                            for (i in steps.indices) Box(
                                Modifier.width(if (i == stepIndex) 18.dp else 7.dp).height(7.dp)
                                    .background(if (i <= stepIndex) Palette.gold else Palette.fill(0.15f), CircleShape)
                            )
                        }
                        // A one-based counter, for example 3/6 on the first staffing step of the
                        // six-step case.
                        LTRText("${stepIndex + 1}/${steps.size}", 12, color = Palette.soft(0.4f))
                    }

                    Column(
                        Modifier.weight(1f).verticalScroll(rememberScrollState())
                            .padding(horizontal = 20.dp).padding(top = 8.dp, bottom = 30.dp),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                    ) {
                        // Chooses the content from the current step. Every step reuses the same
                        // editor composables as the EDIT page, so both paths change the plan in
                        // the same way.
                        when (val currentStep = step.value) {
                            Step.Hours -> {
                                header(
                                    Icons.Default.Schedule,
                                    state.s("מה שעות הפעילות?", "When are you open?"),
                                    state.s(
                                        "לפי השעות נבנה לך את המשמרות. אפשר לשנות הכול אחר כך.",
                                        "We'll build your shifts from these hours. You can change everything later.",
                                    ),
                                )
                                // Same hours UI as the standing-shifts page.
                                hoursContent(state, common, customDays, plan, expandedDay, cal, en, thisWeekStart, expandedSN)
                            }

                            Step.Shifts -> {
                                header(
                                    Icons.Default.ViewTimeline,
                                    state.s("כמה משמרות יש ביום?", "How many shifts a day?"),
                                    state.s(
                                        "גרור את הידית על הפס כדי לקבוע איפה משמרת נגמרת והבאה מתחילה.",
                                        "Drag the handle along the bar to set where one shift ends and the next begins.",
                                    ),
                                )
                                shiftsContent(state, plan, en, mode, cal, thisWeekStart, roles, names)
                            }

                            is Step.Staffing -> {
                                // The shift's start time of day, as a minute modulo 1440, picks a
                                // daypart whose icon heads the step.
                                val staffPart = ShiftDaypart.of(plan.value.referenceSegment(currentStep.k).first % 1440)
                                header(
                                    staffPart.icon(),
                                    state.s(
                                        "כמה עובדים צריך במשמרת ${names[currentStep.k]}?",
                                        "How many people on the ${names[currentStep.k].lowercase()} shift?",
                                    ),
                                    state.s("לפי תפקיד. תפקיד עם 0 לא נדרש במשמרת הזו.", "Per role. A role at 0 isn't needed on this shift."),
                                )
                                // Same staffing UI as the standing-shifts page.
                                staffingContent(plan, en, roles, state, names, currentStep.k)
                            }

                            Step.SaturdayNightStep -> {
                                header(
                                    Icons.Default.NightsStay,
                                    state.s("כמה עובדים צריך במוצאי שבת?", "How many people on Saturday night?"),
                                    state.s(
                                        "לפי תפקיד. אפשר יותר או פחות ממשמרת רגילה.",
                                        "Per role. More or fewer than a regular shift.",
                                    ),
                                )
                                // Shows the staffing rows and the total that enables Next on this
                                // step.
                                saturdayNightStaffing(plan, en, roles, state, snPeople, names)
                            }

                            Step.Summary -> {
                                header(
                                    Icons.Default.Verified,
                                    state.s("ככה ייראה יום רגיל", "Your usual day"),
                                    state.s(
                                        "אלה המשמרות הקבועות של העסק. מעכשיו כל שבוע נוצר מהן לבד.",
                                        "These are your standing shifts. From now on every week is made from them by itself.",
                                    ),
                                )
                                // Read-only here.
                                ShiftSplitTimeline(
                                    plan.value.reference,
                                    plan.value.splits,
                                    names,
                                    en,
                                    false,
                                ) { _, _ -> }
                                // One read-only card per shift.
                                for (k in 0 until plan.value.shiftCount) {
                                    val segment = plan.value.referenceSegment(k)
                                    BizCard {
                                        // SegmentRow receives the shift's index, names, segment,
                                        // roles and the plan state.
                                        SegmentRow(k, names, segment, roles, plan)
                                    }
                                }
                                // A card for the Saturday night appears only when one is active,
                                // drawn for the shift index the plan links to it.
                                plan.value.activeSaturdayNight?.let { sn ->
                                    val snIndex = plan.value.saturdayNightIndex(sn)
                                    BizCard {
                                        BizCardContent(snIndex, en, sn, roles, plan)
                                    }
                                }

                                // Every week from here on is made from these shifts by itself.
                                Row(
                                    Modifier.fillMaxWidth()
                                        .background(Palette.gold.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                                        .padding(12.dp),
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // Row icon for the note about automatic weeks.
                                    Icon(Icons.Default.EventRepeat, null, Modifier.size(18.dp), tint = Palette.gold)
                                    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                                        Text(
                                            state.s("כל שבוע נוצר אוטומטית", "Every week is created automatically"),
                                            color = Palette.ivory,
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.SemiBold,
                                        )
                                        // Recomputed on each composition from the current plan and
                                        // history. Exactly one week selects the next-week wording;
                                        // any other count, including 0, selects the wording for
                                        // this week and next week.
                                        val numberOfWeeks = weeksToFill(thisWeekStart, nextWeekStart, cal, previous, plan, vm).size
                                        Text(
                                            state.s(
                                                "נוצר עכשיו ${if (numberOfWeeks == 1) "השבוע הבא" else "שאר השבוע הזה והשבוע הבא"}, ומכאן והלאה כל שבוע נוסף לבד, כטיוטה. אתה רק משבץ ומפרסם לעובדים. אפשר לשנות הכול ב״עוד״ ← ״המשמרות הקבועות״.",
                                                "${if (numberOfWeeks == 1) "Next week is" else "The rest of this week and next week are"} created now, and from then on every week is added by itself, as a draft. You just assign and publish. Change it any time in More → Standing shifts.",
                                            ),
                                            color = Palette.ivory.copy(alpha = 0.6f),
                                            fontSize = 12.sp,
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // Footer
                    Row(
                        Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Back appears from the second step on. It does nothing while a save is
                        // running, though the button itself stays enabled.
                        if (stepIndex > 0) {
                            BizSecondaryButton(state.s("חזרה", "Back"), enabled = true, modifier = Modifier.width(110.dp)) {
                                if (!isSaving.value) step.value = steps[stepIndex - 1]
                            }
                        }
                        // The last step is always Summary, because the step list ends with it.
                        val isLast = step.value == Step.Summary
                        // Enabled by canContinue, which on the summary already requires no save in
                        // progress and a fully staffed plan.
                        BizPrimaryButton(
                            if (isLast) state.s("צור משמרות", "Create shifts") else state.s("המשך", "Next"),
                            if (isLast) Icons.Default.AutoAwesome else null,
                            isSaving.value,
                            canContinue,
                            modifier = Modifier.weight(1f),
                        ) {
                            // On the summary the button saves; on any other step it advances, and
                            // minOf keeps the index from going past the end of the list.
                            if (step.value == Step.Summary) {
                                save(
                                    scope,
                                    isSaving,
                                    vm,
                                    en,
                                    onFinish,
                                    thisWeekStart,
                                    nextWeekStart,
                                    cal,
                                    previous,
                                    plan,
                                    error,
                                )
                            } else {
                                step.value = steps[minOf(steps.size - 1, stepIndex + 1)]
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Editor for the usual hours, the open days and the Saturday night. It writes through edit and
 * keeps customDays in step with which days differ from the usual hours. The same function serves
 * the wizard's first step and the EDIT page, so both share one set of states.
 */
@Composable
fun hoursContent(
    state: ClockState,
    commonHours: MutableState<OpeningHours>,
    customDays: MutableState<Set<Int>>,
    plan: MutableState<ShiftSetupPlan>,
    selectedDay: MutableState<Int?>,
    calendar: BusinessCalendar,
    short: Boolean,
    instant: Instant,
    otherSaturday: MutableState<Boolean>,
) {
    Column(
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(18.dp),
    ) {
        // Section heading for the usual hours.
        BizSectionHeader(
            state.s("שעות רגילות", "USUAL HOURS"),
            state.s("חל על כל הימים הפתוחים", "Applies to every open day"),
        )
        // Each change updates the usual hours first and then calls applyCommon, which reads
        // commonHours.value; in the opposite order the days would receive the old times.
        ShiftEditorTimeRow(
            startMinute = commonHours.value.open,
            endMinute = commonHours.value.close,
            onStartChanged = {
                commonHours.value = commonHours.value.copy(open = it)
                applyCommon(customDays, commonHours, plan)
            },
            onEndChanged = {
                commonHours.value = commonHours.value.copy(close = it)
                applyCommon(customDays, commonHours, plan)
            },
        )

        BizSectionHeader(
            state.s("ימים", "DAYS"),
            state.s("כבה ימים סגורים, או קבע ליום שעות אחרות", "Switch off closed days, or give a day its own hours"),
        )
        Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
            // Always shows seven rows, reading days 0 to 6 from the plan.
            for (dayIndex in 0..6) {
                // The day's hours as they stand in the plan for this composition.
                val hours = plan.value.days[dayIndex]
                val expanded = selectedDay.value == dayIndex
                Column(
                    Modifier
                        .fillMaxWidth()
                        .appCard(BizUI.corner)
                        .padding(12.dp),
                    verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp)) {
                        // Opening a day that is not custom gives it the usual hours. Opening a
                        // custom day, or closing any day, only flips isOpen and keeps its stored
                        // times. hoursChanged runs on the same copy, and closing the day that is
                        // being edited also collapses its editor.
                        GoldSwitch(
                            checked = hours.isOpen,
                            onCheckedChange = { isOpen ->
                                edit(plan) {
                                    days[dayIndex] = if (isOpen && dayIndex !in customDays.value) {
                                        commonHours.value.let { days[dayIndex].copy(isOpen = true, open = it.open, close = it.close) }
                                    } else {
                                        days[dayIndex].copy(isOpen = isOpen)
                                    }
                                    hoursChanged()
                                }
                                if (!isOpen && selectedDay.value == dayIndex) selectedDay.value = null
                            },
                        )
                        Column(
                            Modifier.weight(1f),
                            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(2.dp),
                        ) {
                            // Dimmed while the day is closed.
                            Text(
                                calendar.weekdayName(dayDate(calendar, instant, dayIndex), short),
                                color = if (hours.isOpen) Palette.ivory else Palette.soft(0.45f),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            if (hours.isOpen) {
                                // The range is highlighted when it differs from the reference,
                                // matching the summary of other days in shiftsContent.
                                LTRText(
                                    "${ShiftSetupPlan.clock(hours.open)}–${ShiftSetupPlan.clock(hours.extendedClose)}",
                                    color = if (hours == plan.value.reference) Palette.ivory.copy(alpha = 0.55f) else Palette.goldSoft,
                                    size = 12,
                                )
                            } else {
                                Text(
                                    state.s("סגור", "Closed"),
                                    color = Palette.soft(0.4f),
                                    fontSize = 12.sp,
                                )
                            }
                        }
                        // The link toggles this day's own time editor; only one day can be
                        // expanded at a time, since the selection is a single index.
                        if (hours.isOpen) {
                            Text(
                                if (expanded) state.s("סיום", "Done") else state.s("שעות אחרות", "Other hours"),
                                color = Palette.gold,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.clickable(onClick = {
                                    selectedDay.value = if (expanded) null else dayIndex
                                }),
                            )
                        }
                    }
                    // Shown only while the day is expanded and open; closing the day collapses it
                    // in the toggle handler.
                    if (expanded && hours.isOpen) {
                        // Each change is three steps: store the new time, then add the day to
                        // customDays or remove it by comparing with the usual hours, then run
                        // hoursChanged in a second edit. With usual hours 540–1020, setting a day
                        // back to 540–1020 removes it from customDays, so later changes to the
                        // usual hours apply to it again.
                        ShiftEditorTimeRow(
                            startMinute = hours.open,
                            endMinute = hours.close,
                            onStartChanged = { newOpen ->
                                edit(plan) { days[dayIndex] = days[dayIndex].copy(open = newOpen) }
                                // A day whose hours match the common hours again stops being custom.
                                val updated = plan.value.days[dayIndex]
                                val fallsBackToCommon = updated.open == commonHours.value.open && updated.close == commonHours.value.close
                                customDays.value = if (fallsBackToCommon) customDays.value - dayIndex else customDays.value + dayIndex
                                edit(plan) { hoursChanged() }
                            },
                            onEndChanged = { newClose ->
                                edit(plan) { days[dayIndex] = days[dayIndex].copy(close = newClose) }
                                val updated = plan.value.days[dayIndex]
                                val fallsBackToCommon = updated.open == commonHours.value.open && updated.close == commonHours.value.close
                                customDays.value = if (fallsBackToCommon) customDays.value - dayIndex else customDays.value + dayIndex
                                edit(plan) { hoursChanged() }
                            },
                        )
                    }

                    // Saturday night shows under its own day, and only while that day is closed.
                    val saturdayNight = plan.value.saturdayNight
                    // The night row appears only under the day the night belongs to, and only
                    // while that day is closed.
                    if (saturdayNight != null && saturdayNight.day == dayIndex && !hours.isOpen) {
                        Hairline()
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp)) {
                            // Switching the night off also closes its time editor.
                            GoldSwitch(
                                checked = saturdayNight.isOn,
                                onCheckedChange = { on ->
                                    edit(plan) { this.saturdayNight = this.saturdayNight?.copy(isOn = on) }
                                    if (!on) otherSaturday.value = false
                                },
                            )
                            Column(
                                Modifier.weight(1f),
                                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(2.dp),
                            ) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(5.dp),
                                ) {
                                    // Icon and title are dimmed while the night is off.
                                    Icon(Icons.Default.NightsStay, null, Modifier.size(12.dp), tint = if (saturdayNight.isOn) Palette.ivory else Palette.soft(0.45f))
                                    Text(
                                        SaturdayNight.title(short),
                                        color = if (saturdayNight.isOn) Palette.ivory else Palette.soft(0.45f),
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                                if (saturdayNight.isOn) {
                                    // Shows the night's opening and extended-closing times.
                                    LTRText(
                                        "${ShiftSetupPlan.clock(saturdayNight.hours.open)}–${ShiftSetupPlan.clock(saturdayNight.hours.extendedClose)}",
                                        color = Palette.goldSoft,
                                        size = 12,
                                    )
                                } else {
                                    Text(state.s("כבוי", "Off"), color = Palette.soft(0.4f), fontSize = 12.sp)
                                }
                            }
                            // The time-editor link is offered only while the night is on.
                            if (saturdayNight.isOn) {
                                Text(
                                    if (otherSaturday.value) state.s("סיום", "Done") else state.s("שעות אחרות", "Other hours"),
                                    color = Palette.gold,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier.clickable { otherSaturday.value = !otherSaturday.value },
                                )
                            }
                        }
                        // The editor changes the night's own open and close values, not the day's
                        // hours.
                        if (otherSaturday.value && saturdayNight.isOn) {
                            ShiftEditorTimeRow(
                                startMinute = saturdayNight.open,
                                endMinute = saturdayNight.close,
                                onStartChanged = { newOpen -> edit(plan) { this.saturdayNight = this.saturdayNight?.copy(open = newOpen) } },
                                onEndChanged = { newClose -> edit(plan) { this.saturdayNight = this.saturdayNight?.copy(close = newClose) } },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Reads the history state at call time, so code running later in a coroutine sees any value that
 * was replaced after a failed save.
 */
private fun plans(previous: MutableState<List<ShiftSetupPlan>>): List<ShiftSetupPlan> = previous.value

/**
 * Reads the plan state at call time, giving the latest edited plan.
 */
private fun currentPlan(plan: MutableState<ShiftSetupPlan>): ShiftSetupPlan = plan.value

/** The date of the [day]-th day (0…6) of the week containing [instant]. */
private fun dayDate(calendar: BusinessCalendar, instant: Instant, day: Int): Instant = calendar.days(instant)[day]

/**
 * Changes the plan on a copy and stores the copy, so the state sees a new plan; [change] gets the
 * copy both as receiver and as argument.
 */
internal fun edit(plan: MutableState<ShiftSetupPlan>, change: ShiftSetupPlan.(ShiftSetupPlan) -> Unit) {
    // copy, mutate, then assign: assigning a new instance makes the state report a change, and
    // readers of the old instance never see a half-applied edit.
    val next = plan.value.copy()
    next.change(next)
    plan.value = next
}
