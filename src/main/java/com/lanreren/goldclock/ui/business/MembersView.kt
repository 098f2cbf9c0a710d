package com.lanreren.goldclock.ui.business

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.ui.platform.LocalContext
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.business.model.BusinessMember
import com.lanreren.goldclock.business.model.JoinRequest
import com.lanreren.goldclock.business.model.StaffLevel
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette
import kotlinx.coroutines.launch

/** The TEAM tab: join requests waiting for approval, the approved staff and the payroll entry. */
@Composable
fun MembersView(vm: ManagerViewModel, state: ClockState, onOpenMember: (String) -> Unit, onPayroll: () -> Unit) {
    val ms = vm.state.collectAsState()
    val scope = rememberCoroutineScope()
    val approveTarget = remember { mutableStateOf<JoinRequest?>(null) }
    val rejectTarget = remember { mutableStateOf<JoinRequest?>(null) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(top = 4.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ms.value // read here, so the lists below recompose when the model's state changes
        val joins = vm.pendingJoins
        if (joins.isNotEmpty()) {
            BizSectionHeader(state.s("בקשות הצטרפות", "JOIN REQUESTS"), joins.size.toString())
            joins.forEach { j -> BizCard { MembersCardContent(j, state, ms, rejectTarget, approveTarget) } }
        }
        BizSecondaryButton(state.s("שכר ושעות", "Payroll"), Icons.Default.Payments, onClick = onPayroll)
        BizSectionHeader(state.s("הצוות", "TEAM"), vm.approvedMembers.size.toString())
        if (vm.approvedMembers.isEmpty()) TeamAvailabilityNoMembers(state)
        vm.approvedMembers.forEach { m -> MemberRow(vm, state, m) { onOpenMember(m.userRecordID) } }
        if (vm.formerStaff.isNotEmpty()) {
            BizSectionHeader(state.s("עובדים לשעבר", "FORMER STAFF"))
            vm.formerStaff.forEach { m -> MemberRow(vm, state, m) { onOpenMember(m.userRecordID) } }
        }
    }
    approveTarget.value?.let { j ->
        // The owner picks the new member's roles here; any roles the request named start picked.
        val roles = remember(j) { mutableStateOf(j.requestedRoles.toSet()) }
        BizConfirm(
            title = state.s("לאשר את ${j.displayName}?", "Approve ${j.displayName}?"),
            message = null,
            confirmLabel = state.s("אשר", "Approve"),
            destructive = false,
            onConfirm = {
                val picked = vm.business.roles.filter { it in roles.value }
                scope.launch { vm.approve(j, picked, vm.business.maxWeeklyHours, false, StaffLevel.STAFF) }
            },
            onDismiss = { approveTarget.value = null },
            body = { RolePicker(state, vm.business.roles, roles.value) { roles.value = it } },
        )
    }
    rejectTarget.value?.let { j ->
        BizConfirm(
            title = state.s("לדחות את ${j.displayName}?", "Decline ${j.displayName}?"),
            message = null,
            confirmLabel = state.s("דחה", "Decline"),
            onConfirm = { scope.launch { vm.reject(j) } },
            onDismiss = { rejectTarget.value = null },
        )
    }
}

@Composable
private fun MemberRow(vm: ManagerViewModel, state: ClockState, m: BusinessMember, onClick: () -> Unit) {
    val week = vm.weekStats(m.userRecordID)
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MemberAvatar(vm.name(m.userRecordID), 34, BizUI.levelColor(m.level))
        Column(Modifier.weight(1f)) {
            Text(vm.name(m.userRecordID), color = Palette.ivory, fontSize = 15.sp, maxLines = 1)
            Text(m.assignedRoles.joinToString(", "), color = Palette.ivory.copy(0.5f), fontSize = 12.sp, maxLines = 1)
        }
        Text(
            bizCount(week.shifts, "משמרת אחת", "משמרות", "shift", "shifts", state.isEnglish),
            color = Palette.ivory.copy(0.6f), fontSize = 12.sp,
        )
    }
}

/** Dials the number a join request gave. */
@Composable
internal fun PhoneButton(phone: String) {
    val ctx = LocalContext.current
    Icon(Icons.Default.Phone, phone, Modifier.size(20.dp).clickable {
        ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }, tint = Palette.gold)
}
