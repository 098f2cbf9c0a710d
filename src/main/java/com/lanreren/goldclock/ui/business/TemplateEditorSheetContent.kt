/*
 * Renders the form for creating or editing a shift template and builds the template to save from
 * state the caller holds. Every field value lives in a caller-owned MutableState: the child
 * editors write into it, and the net-length row recomputes from start, end and break on each
 * recomposition. The save click builds the template from those states and launches
 * saveTemplateAndClose on the supplied scope. The validation message arrives ready-made; the form
 * only shows it and gates the button with it.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.DurationFormat
import com.lanreren.goldclock.business.model.RoleRequirement
import com.lanreren.goldclock.business.model.ShiftTemplate
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Create-or-edit a reusable [ShiftTemplate].
 * Save is enabled only while [validation] is null.
 */
@Composable
internal fun ColumnScope.TemplateEditorSheetContent(
    state: ClockState,
    validation: String?,
    template: ShiftTemplate?,
    requirements: List<RoleRequirement>,
    model: ManagerViewModel,
    managerState: State<ManagerState>,
    scope: CoroutineScope,
    onClose: () -> Unit,
    nameState: MutableState<String>,
    startState: MutableState<Int>,
    endState: MutableState<Int>,
    en: Boolean,
    breakState: MutableState<Int>,
    roles: List<String>,
    countsState: MutableState<Map<String, Int>>,
    noteState: MutableState<String>,
) {
    // An existing template is copied so it keeps its identity; otherwise a new one is appended.
    val onSave = remember(template, requirements, model, managerState, scope, onClose) { {
        // The field values are read through .value when the click happens, not when the lambda is
        // remembered. That is why the states are not remember keys and edits still reach the save.
        // New templates take the current template count as sortOrder, so with 3 templates the new
        // one gets 3. Requirements come from the parameter, not from countsState.
        val saved = template?.copy(
            name = nameState.value,
            startMinuteOfDay = startState.value,
            endMinuteOfDay = endState.value,
            breakMinutes = breakState.value,
            requirements = requirements,
            note = noteState.value,
        ) ?: ShiftTemplate.new(
            business = model.business,
            name = nameState.value,
            startMinuteOfDay = startState.value,
            endMinuteOfDay = endState.value,
            breakMinutes = breakState.value,
            requirements = requirements,
            note = noteState.value,
            sortOrder = managerState.value.templates.size,
        )
        // The click returns at once. onClose goes to saveTemplateAndClose rather than being called
        // here, so closing the sheet is left to that helper.
        scope.launch { saveTemplateAndClose(model, saved, onClose) }
        // scope.launch returns a Job, so this explicit Unit keeps the lambda typed as () -> Unit
        // for the button's onClick.
        Unit
    } }

    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        BizTextField(
            label = state.s("שם התבנית", "Template name"),
            value = nameState.value,
            onValueChange = { value: String -> nameState.value = value },
            placeholder = state.s("למשל: משמרת ערב", "e.g. Evening shift"),
            maxLength = 40,
        )
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            BizSectionHeader(
                title = state.s("שעות", "HOURS"),
                subtitle = state.s("סיום לפני ההתחלה = משמרת לילה", "End before start = overnight shift"),
            )
            // Start and end are passed as raw minute-of-day values. An end earlier than the start
            // is allowed, as the subtitle above tells the user.
            ShiftEditorTimeRow(
                startMinute = startState.value, endMinute = endState.value,
                onStartChanged = { v: Int -> startState.value = v },
                onEndChanged = { v: Int -> endState.value = v },
            )
            Row(modifier = Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.Top) {
                Text(
                    state.s("משך נטו", "Net length"), modifier = Modifier.weight(1f),
                    color = Palette.ivory.copy(alpha = 0.5f), fontSize = 12.sp,
                )
                // netMinutes is divided by 60.0 to give fractional hours, so 450 net minutes shows
                // as 7.5 hours, formatted according to en.
                Text(
                    DurationFormat.hours(
                        ShiftEditorRules.netMinutes(startState.value, endState.value, breakState.value) / 60.0,
                        en,
                    ),
                    color = Palette.gold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            BizSectionHeader(title = state.s("הפסקה", "BREAK"))
            // The business default is passed alongside the current value so the picker can offer
            // it. Changes write back to breakState only.
            ShiftEditorBreakPicker(
                breakMinutes = breakState.value, defaultBreakMinutes = model.business.defaultBreakMinutes,
                onBreak = { v: Int -> breakState.value = v },
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            BizSectionHeader(title = state.s("עובדים לכל תפקיד", "HEADCOUNT PER ROLE"))
            BizCard(padding = 4) {
                // RoleCounts edits countsState in place.
                RoleCounts(roles = roles, countsState = countsState)
            }
        }
        BizTextField(
            label = state.s("הערה (אופציונלי)", "Note (optional)"),
            value = noteState.value,
            onValueChange = { value: String -> noteState.value = value },
            placeholder = state.s("למשל: לפתוח את הקופה", "e.g. open the register"),
            maxLength = 200,
        )
        // The message stays hidden while the name is still empty, for example on a freshly opened
        // blank sheet. The button is still disabled in that case, because enabled depends only on
        // validation.
        if (validation != null && nameState.value.isNotEmpty()) {
            Text(validation, color = Palette.red, fontSize = 12.sp)
        }
        // busy comes from the manager state, so it reflects the save that onSave launched.
        BizPrimaryButton(
            text = state.s("שמור תבנית", "Save template"),
            icon = Icons.Default.Check,
            busy = managerState.value.isBusy,
            enabled = validation == null,
            onClick = onSave,
        )
    }
}
