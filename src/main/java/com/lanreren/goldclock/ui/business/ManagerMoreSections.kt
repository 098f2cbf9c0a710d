package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.FilterNone
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

/** The MORE tab: one row per [ManagerMoreRoute], the standing-shifts setup and the guide. */
@Composable
fun ColumnScope.ManagerMoreSections(
    model: ManagerViewModel,
    state: ClockState,
    onOpenRoute: (ManagerMoreRoute) -> Unit,
    onOpenSetup: () -> Unit,
    onOpenGuideBook: () -> Unit,
) {
    BizSectionHeader(state.s("לוח משמרות", "SCHEDULE"))
    BizCard {
        Column {
            MoreRow(Icons.Default.AutoAwesome, state.s("משמרות קבועות", "Standing shifts"), onOpenSetup)
            MoreRow(Icons.Default.FilterNone, state.s("תבניות משמרת", "Shift templates")) { onOpenRoute(ManagerMoreRoute.Templates) }
            MoreRow(Icons.Default.EventBusy, state.s("אילוצי הצוות", "Team availability")) { onOpenRoute(ManagerMoreRoute.Availability) }
        }
    }
    BizSectionHeader(state.s("צוות ועסק", "TEAM & BUSINESS"))
    BizCard {
        Column {
            MoreRow(Icons.Default.PersonAdd, state.s("הזמנת עובדים", "Invite staff")) { onOpenRoute(ManagerMoreRoute.Invite) }
            MoreRow(Icons.Default.Payments, state.s("שכר ושעות", "Payroll")) { onOpenRoute(ManagerMoreRoute.Payroll) }
            MoreRow(Icons.Default.LocationOn, state.s("מיקום העבודה", "Work location")) { onOpenRoute(ManagerMoreRoute.Location) }
            MoreRow(Icons.Default.Settings, state.s("הגדרות העסק", "Business settings")) { onOpenRoute(ManagerMoreRoute.Settings) }
        }
    }
    BizCard { MoreRow(Icons.Default.MenuBook, state.s("מדריך", "Guide"), onOpenGuideBook) }
}

@Composable
private fun MoreRow(icon: ImageVector, title: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = Palette.gold)
        Text(title, color = Palette.ivory, fontSize = 15.sp)
    }
}

/** The screen of one More route, drawn over the manager home until [onClose]. */
@Composable
fun ManagerMoreScreen(
    model: ManagerViewModel,
    state: ClockState,
    route: ManagerMoreRoute,
    onOpenRoute: (ManagerMoreRoute) -> Unit,
    onClose: () -> Unit,
) {
    when (route) {
        ManagerMoreRoute.Availability -> TeamAvailabilityScreen(model, state, onClose)
        ManagerMoreRoute.Invite -> InviteScreen(model, state, onClose)
        ManagerMoreRoute.Payroll -> PayrollScreen(model, state, onClose)
        ManagerMoreRoute.Settings -> BusinessSettingsScreen(model, state, onClose)
        ManagerMoreRoute.Templates -> TemplatesScreen(model, state, onClose)
        ManagerMoreRoute.Location -> WorkLocationScreen(model, state, onClose)
        is ManagerMoreRoute.Member -> MemberDetailScreen(model, state, route.userID, onClose)
    }
}
