package com.lanreren.goldclock.ui.business

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.OpeningHours
import com.lanreren.goldclock.business.model.SaturdayNight
import com.lanreren.goldclock.business.model.ShiftSetupPlan
import com.lanreren.goldclock.business.service.BusinessSetupService
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette
import java.time.Instant

/** Cycles through the three shift colors by shift index. */
fun shiftColor(k: Int): Color = listOf(Palette.gold, Palette.info, Color(0xFFA98BE0))[k % 3]

@Composable
fun BusinessSetupWizard(
    vm: ManagerViewModel, state: ClockState, mode: SetupMode, canSkip: Boolean,
    onCancel: () -> Unit, onFinish: (BusinessSetupService.Outcome, Instant) -> Unit,
) {
    val ms by vm.state.collectAsState()
    val english = state.isEnglish
    val cal = vm.cal
    val roles = vm.business.roles
    val scope = rememberCoroutineScope()
    val saturdayIndex = cal.saturdayIndex
    val saved = vm.business.shiftPlan
    var plan by remember {
        // Only EDIT mode starts from the saved plan, then one derived from templates; otherwise,
        // or when both are null, the standard plan is used.
        val base = if (mode == SetupMode.EDIT) saved ?: ShiftSetupPlan.derived(ms.templates, roles, saturdayIndex) else null
        val p = (base ?: ShiftSetupPlan.standard(roles, saturdayIndex)).copy()
        // Align every headcount with the current role list (missing roles count as 0).
        p.headcounts = p.headcounts.map { m -> roles.associateWith { m[it] ?: 0 } }.toMutableList()
        p.saturdayNight?.headcount?.let { hc ->
            p.saturdayNight = p.saturdayNight?.copy(headcount = roles.associateWith { hc[it] ?: 0 })
        }
        // Saturday night is never left null, so it can be edited even when it starts inactive.
        if (p.saturdayNight == null) p.saturdayNight = SaturdayNight.standard(saturdayIndex, false)
        mutableStateOf(p)
    }
    var history by remember {
        mutableStateOf(
            if (mode == SetupMode.EDIT) {
                // Falls back to the derived plan as a single entry, then to an empty history.
                saved?.let { BusinessSetupService.history(it) }
                    ?: ShiftSetupPlan.derived(ms.templates, roles, saturdayIndex)?.let { listOf(it) }
                    ?: emptyList()
            } else emptyList()
        )
    }
    var step by remember { mutableStateOf<Step>(Step.Hours) }
    var pickedShift by remember { mutableStateOf<Int?>(null) }
    var showHoursEditor by remember { mutableStateOf(false) }
    var referenceHours by remember { mutableStateOf(plan.reference) }
    var customDays by remember {
        // Days that are open but whose hours differ from the reference start out marked as custom.
        mutableStateOf(plan.days.indices.filter { plan.days[it].isOpen && plan.days[it] != plan.reference }.toSet())
    }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<BusinessError?>(null) }

    // Changes are applied to a copy so the state always receives a new plan instance.
    fun edit(change: (ShiftSetupPlan) -> Unit) {
        val p = plan.copy()
        change(p)
        plan = p
    }

    val names = plan.names(english)
    // For example, 3 shifts with an active Saturday night give Hours, Shifts, Staffing 0..2,
    // SaturdayNightStep and Summary, which is 7 steps.
    val steps = listOf(Step.Hours, Step.Shifts) + (0 until plan.shiftCount).map { Step.Staffing(it) } +
        (if (plan.activeSaturdayNight != null) listOf(Step.SaturdayNightStep) else emptyList()) + Step.Summary
    // If the current step drops out of the list (fewer shifts, or Saturday night switched off),
    // indexOf gives -1; coercing it to 0 makes Back, Next and the counter act as if on the first
    // step.
    val stepIndex = steps.indexOf(step).coerceAtLeast(0)
    val thisWeek = cal.weekStart(Instant.now())
    val nextWeek = cal.weekStart(1, thisWeek)
    // Zero when Saturday night is inactive, so that step's check only matters when the step
    // exists.
    val satNightTotal = plan.activeSaturdayNight?.let { plan.saturdayNightHeadcount(it).values.sum() } ?: 0
    val canNext = when (val s = step) {
        Step.Hours -> plan.openDayCount > 0
        Step.Shifts -> true
        is Step.Staffing -> plan.people(s.k) > 0
        Step.SaturdayNightStep -> satNightTotal > 0
        Step.Summary -> !busy && plan.isStaffed
    }

    BackHandler {
        // Back is ignored while busy, matching the disabled Back button.
        if (busy) return@BackHandler
        if (stepIndex > 0) step = steps[stepIndex - 1] else onCancel()
    }

    // Any non-English language is laid out right-to-left.
    CompositionLocalProvider(LocalLayoutDirection provides if (english) LayoutDirection.Ltr else LayoutDirection.Rtl) {
        Column(Modifier.fillMaxSize()) {
            Spacer(Modifier.weight(1f))
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { if (stepIndex > 0) step = steps[stepIndex - 1] else onCancel() }, enabled = !busy) {
                    Text(if (english) "Back" else "חזרה")
                }
                Spacer(Modifier.weight(1f))
                Text("${stepIndex + 1}/${steps.size}")
                Spacer(Modifier.weight(1f))
                // On the last step this button does not move.
                Button(onClick = { if (stepIndex < steps.lastIndex) step = steps[stepIndex + 1] }, enabled = canNext) {
                    Text(if (english) "Next" else "הבא")
                }
            }
        }
    }
    BizErrorAlert(error) { error = null }
}
