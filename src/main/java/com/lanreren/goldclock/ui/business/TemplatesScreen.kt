/*
 * Lists the business's shift templates for the manager and handles creating, editing and deleting
 * them. On entry the screen asks `ScheduleService` to load the templates and then reloads the view
 * model from its cache, so the list reads the cached state. Three states drive the overlays: the
 * ID of the template whose menu is open, the editor target and the template waiting for delete
 * confirmation. `TemplateEditorSheet` keeps the form fields as its own remembered state, rebuilds
 * the role requirements from them on each recomposition and passes a validation message to its
 * content.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.FilterNone
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.business.model.RoleRequirement
import com.lanreren.goldclock.business.model.ShiftTemplate
import com.lanreren.goldclock.business.service.ScheduleService
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette
import kotlinx.coroutines.launch

/**
 * These give the localized labels for the menu items in each template's menu.
 */
internal fun TemplatesScreenEditLabel(clockState: ClockState) = clockState.s("עריכה", "Edit")
internal fun TemplatesScreenDeleteLabel(clockState: ClockState) = clockState.s("מחיקה", "Delete")

/** Shift templates: the list, a menu per template (edit, delete) and the editor sheet. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TemplatesScreen(model: ManagerViewModel, state: ClockState, onBack: () -> Unit) {
    val ms = model.state.collectAsState()
    val scope = rememberCoroutineScope()
    val menuFor = remember { mutableStateOf<String?>(null) }
    // Null means the editor is closed. The Boolean half is set by the openers, but the sheet below
    // reads only the template, where null means a new one.
    val editor = remember { mutableStateOf<Pair<Boolean, ShiftTemplate?>?>(null) }
    val toDelete = remember { mutableStateOf<ShiftTemplate?>(null) }
    // This runs once when the screen enters. A failed load is swallowed, and the cache reload runs
    // either way, so the list shows whatever was cached.
    LaunchedEffect(Unit) { runCatching { ScheduleService.loadTemplates(model.business) }; model.reloadFromCache() }
    BizScreen(state.s("תבניות משמרת", "Shift templates"), onBack = onBack) {
        // When there are no templates, the empty state shows and the loop below draws nothing.
        if (ms.value.templates.isEmpty()) BizEmptyState(Icons.Default.FilterNone, state.s("אין תבניות עדיין", "No templates yet"))
        ms.value.templates.forEach { t ->
            BizCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(t.name, color = Palette.ivory, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text(ShiftEditorRules.rangeString(t.startMinuteOfDay, t.endMinuteOfDay), color = Palette.soft(0.6f), fontSize = 12.sp)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { with(RoleRequirementsContent(t, model)) { invoke() } }
                    }
                    Box {
                        // The menu holds one template ID at a time, so only the tapped template's
                        // dropdown expands, and dismissing clears it.
                        Icon(Icons.Default.MoreVert, state.s("תפריט התבנית", "Template menu"), Modifier.size(24.dp).clickable { menuFor.value = t.id }, tint = Palette.gold)
                        DropdownMenu(expanded = menuFor.value == t.id, onDismissRequest = { menuFor.value = null }) {
                            TemplatesScreenMenuContent(t, state, menuFor, editor, toDelete)
                        }
                    }
                }
            }
        }
        BizPrimaryButton(state.s("תבנית חדשה", "New template"), Icons.Default.Add) { editor.value = true to null }
    }
    editor.value?.let { (_, template) -> TemplateEditorSheet(model, state, template) { editor.value = null } }
    toDelete.value?.let { t ->
        BizConfirm(
            title = state.s("למחוק את \"${t.name}\"?", "Delete \"${t.name}\"?"),
            message = null,
            confirmLabel = state.s("מחק", "Delete"),
            onConfirm = { scope.launch { TemplatesScreenDeleteEffect(model, t)(this) } },
            onDismiss = { toDelete.value = null },
        )
    }
}

/**
 * Shows the form for a new template (null) or an existing one and checks it before saving.
 */
@Composable
private fun TemplateEditorSheet(model: ManagerViewModel, state: ClockState, template: ShiftTemplate?, onClose: () -> Unit) {
    val ms = model.state.collectAsState()
    val scope = rememberCoroutineScope()
    val roles = model.business.roles
    // Without a key, these initial values are read only once per sheet. A new template starts at
    // 9:00 to 17:00 (540 to 1,020 minutes) with the business's default break.
    val name = remember { mutableStateOf(template?.name ?: "") }
    val start = remember { mutableStateOf(template?.startMinuteOfDay ?: 9 * 60) }
    val end = remember { mutableStateOf(template?.endMinuteOfDay ?: 17 * 60) }
    val breakMinutes = remember { mutableStateOf(template?.breakMinutes ?: model.business.defaultBreakMinutes) }
    val counts = remember { mutableStateOf(template?.requirements?.associate { it.role to it.count } ?: emptyMap()) }
    val note = remember { mutableStateOf(template?.note ?: "") }
    // The requirements follow the business's role order, keep only counts above zero and drop
    // roles the business no longer has. For example, {Cashier: 2, Cook: 0} becomes [Cashier 2].
    val requirements = roles.mapNotNull { r -> (counts.value[r] ?: 0).takeIf { it > 0 }?.let { RoleRequirement(r, it) } }
    // A blank name is reported first, and only a named template goes on to the time, break and
    // role checks.
    val validation = if (name.value.isBlank()) state.s("יש לתת שם לתבנית", "Give the template a name")
    else ShiftEditorRules.validationMessage(start.value, end.value, breakMinutes.value, requirements, roles, state.isEnglish)
    BizSheet(if (template == null) state.s("תבנית חדשה", "New template") else template.name, onClose) {
        TemplateEditorSheetContent(state, validation, template, requirements, model, ms, scope, onClose, name, start, end,
            state.isEnglish, breakMinutes, roles, counts, note)
    }
}
