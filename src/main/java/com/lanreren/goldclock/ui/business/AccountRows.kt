package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.AppRole
import com.lanreren.goldclock.business.service.AppRoleStore
import com.lanreren.goldclock.business.service.BusinessRouter
import com.lanreren.goldclock.business.service.BusinessSyncCoordinator
import com.lanreren.goldclock.business.service.MyPayStore
import com.lanreren.goldclock.business.supabase.AuthService
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

import kotlinx.coroutines.launch

/** Whether this device is signed in to a business account. */
@Composable
fun AccountStatusRow(state: ClockState) {
    val userID by AuthService.userID.collectAsState()
    AccountRow(
        Icons.Default.AccountCircle,
        if (userID != null) state.s("מחובר/ת לחשבון העסקי", "Signed in to the business account")
        else state.s("לא מחובר/ת לחשבון עסקי", "Not signed in to a business account"),
        Palette.ivory,
    )
}

/** Switches this device between the personal clock and the owner's app. */
@Composable
fun AppSideSwitcher(state: ClockState) {
    val role by AppRoleStore.shared.chosenRole.collectAsState()
    BizSegmented(
        options = listOf(AppRole.EMPLOYEE to state.s("השעון שלי", "My clock"), AppRole.OWNER to state.s("בעל/ת עסק", "Business owner")),
        selected = role ?: AppRole.EMPLOYEE,
        onSelect = { if (it == AppRole.OWNER) AppRoleSwitch.toBusiness() else AppRoleSwitch.toClock() },
    )
}

/** Opens the join screen of the business hub, as a join link would. */
@Composable
fun JoinBusinessSettingsRow(state: ClockState) {
    AccountRow(Icons.Default.QrCodeScanner, state.s("הצטרפות לעסק בקוד", "Join a business with a code"), Palette.gold) {
        BusinessRouter.pending.value = BusinessRouter.Destination.Join("")
    }
}

/** Sign out, and delete the business account after a confirmation. Shown only when signed in. */
@Composable
fun DeleteAccountRow(state: ClockState) {
    val userID by AuthService.userID.collectAsState()
    if (userID == null) return
    val scope = rememberCoroutineScope()
    var confirm by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        AccountRow(Icons.AutoMirrored.Filled.Logout, state.s("התנתקות", "Sign out"), Palette.ivory) {
            scope.launch { deleteAccountRowSignOut() }
        }
        AccountRow(Icons.Default.DeleteForever, state.s("מחיקת החשבון העסקי", "Delete the business account"), Palette.red) {
            confirm = true
        }
    }
    if (confirm) BizConfirm(
        title = state.s("למחוק את החשבון?", "Delete the account?"),
        message = state.s("החשבון, החברות בעסקים והנתונים שבשרת יימחקו. השעון האישי נשאר במכשיר.",
            "The account, its business memberships and its data on the server are deleted. The personal clock stays on this device."),
        confirmLabel = state.s("מחק", "Delete"),
        onConfirm = { scope.launch { deleteAccountRowConfirm() } },
        onDismiss = { confirm = false },
    )
}

/** The member's own hourly rate at each business that employs them. */
@Composable
fun MyPayRows(state: ClockState) {
    val memberships by BusinessSyncCoordinator.memberships.collectAsState()
    val rates by MyPayStore.rates.collectAsState()
    val jobs = memberships.filter { !it.isOwner && it.isApproved }
    LaunchedEffect(jobs.map { it.id }) { jobs.forEach { MyPayStore.refresh(it.id) } }
    jobs.forEach { m ->
        val rate = rates[m.id] ?: MyPayStore.rate(m.id)
        val hourly = rate?.hourly
        AccountRow(
            Icons.Default.Payments,
            m.business.name + " · " + (hourly?.let { state.s("%.2f לשעה".format(it), "%.2f per hour".format(it)) }
                ?: state.s("עוד לא נקבע שכר", "No rate set yet")) +
                (rate?.upcoming?.let { state.s(" · מ-${it.from}: %.2f".format(it.hourly), " · from ${it.from}: %.2f".format(it.hourly)) } ?: ""),
            Palette.ivory,
        )
    }
}

@Composable
private fun AccountRow(icon: ImageVector, title: String, tint: Color, onClick: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = tint)
        Text(title, color = tint, fontSize = 15.sp)
    }
}
